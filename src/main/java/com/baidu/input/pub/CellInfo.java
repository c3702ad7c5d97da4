/*
 * Holds one cell's metadata as plain public fields: set_int fills the numeric fields and set_str
 * fills the text fields. The flag and ID are then read back out of client_guid. For example,
 * client_guid 0x80000105 is enabled and has ID 5.
 */
package com.baidu.input.pub;

public final class CellInfo {
	public int client_guid;
	public int inner_ver_from;
	public int ver1, ver2, ver3;
	public int type1, type2, type3;
	public int data_type;
	public int ci_count;
	public int inner_ver;

	public String name, author, keywords;
	public int server_guid;
	public String info;

	/**
	 * The highest bit of client_guid marks the cell as enabled.
	 * 
	 * @return boolean
	 */
	public final boolean getEnabled() {
		return (client_guid & 0x80000000) != 0;
	}

	public final int getID() {
		return client_guid & 0xff;
	}

	/**
	 * The parameter order does not follow the field order. sv goes to server_guid and cv to
	 * client_guid, while iv, ic and ci go to inner_ver_from, inner_ver and ci_count.
	 */
	public final void set_int(int sv, int cv, int ver1, int ver2, int ver3, 
					   int dt, int iv, int ic, int t1, int t2, int t3, int ci) {
		server_guid = sv;
		client_guid = cv;
		this.ver1 = ver1;
		this.ver2 = ver2;
		this.ver3 = ver3;
		data_type = dt;
		inner_ver_from = iv;
		inner_ver = ic;
		type1 = t1;
		type2 = t2;
		type3 = t3;
		ci_count = ci;
	}

	public final void set_str(String name, String author, String keywords, String info) {
		this.name = name;
		this.author = author;
		this.keywords = keywords;
		this.info = info;
	}

}
