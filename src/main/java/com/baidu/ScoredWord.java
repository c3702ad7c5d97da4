package com.baidu;

//词组码配套得分
public class ScoredWord
{
    //词组码
    public String word;
    //得分
    public double score;
}
