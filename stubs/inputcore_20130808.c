/*
 * Stand-in for the native input core library "inputcore_20130808" (the real one cannot be had).
 * A small working pinyin engine written from its Java callers (PlumCore, PlumEngine, ImeInputSession,
 * InputHandler, the dictionary/phrase/cell/contact screens) plus the HandWritingCore natives and the
 * Gl* pixel calls. It works on plain UTF-8 text data:
 *  - system dictionary: the "CZ" blob PlumEngine streams in from assets dict/0.bin and dict/1.bin
 *    (lines "pinyin<TAB>word word ...", syllables of a word joined by '\'', "*en" lists English words,
 *    a "*sym" line is a symbol list: its name, then its symbols; "*bh" and "*wb" lines are the stroke and wubi
 *    tables: a code, then its words);
 *  - learned user words, phrases, cells and contacts in the files named by the paths PlInit gets
 *    (IPTFILES: [0] user words, [2] phrases, [3] cells, [4] contacts, [6] imported symbols, [10] custom words,
 *    [13] gram);
 *  - handwriting: stroke-direction templates in HWFILES[0] (assets dict/0.hw0, dict/1.hw0).
 * Built by the pom with gcc for the machine's own architecture; see README.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>
#include <iconv.h>

/* ---------- small helpers ---------- */
static char *xstrdup(const char *s) { size_t n = strlen(s) + 1; char *d = malloc(n); memcpy(d, s, n); return d; }
static int u8len(const char *s) { int n = 0; for (; *s; s++) if ((*s & 0xC0) != 0x80) n++; return n; }
/* byte offset of the utf-8 char number k */
static int u8off(const char *s, int k) { int i = 0, n = -1; for (; s[i]; i++) { if ((s[i] & 0xC0) != 0x80) { n++; if (n == k) return i; } } return i; }
static int startswith(const char *s, const char *p) { return strncmp(s, p, strlen(p)) == 0; }

static char *jstr(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = xstrdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static char *readfile(const char *path, long *len) {
    FILE *f = path && *path ? fopen(path, "rb") : NULL;
    if (!f) return NULL;
    fseek(f, 0, SEEK_END); long n = ftell(f); fseek(f, 0, SEEK_SET);
    char *b = malloc(n + 1);
    n = (long)fread(b, 1, n, f); fclose(f);
    b[n] = 0; if (len) *len = n;
    return b;
}

/* ---------- word store ---------- */
enum { SRC_SYS = 0, SRC_USER = 1, SRC_CELL = 2, SRC_CONTACT = 3, SRC_CUSTOM = 4 };
typedef struct { char *py; char *w; int cnt; int src; int cell; } Ent;
static Ent *ents; static int nents, capents;
typedef struct { char *w; int cnt; int sys; } EnWord;
static EnWord *enw; static int nenw, capenw;

static void add_ent(const char *py, const char *w, int cnt, int src, int cell) {
    if (nents == capents) { capents = capents ? capents * 2 : 1024; ents = realloc(ents, capents * sizeof(Ent)); }
    ents[nents].py = xstrdup(py); ents[nents].w = xstrdup(w);
    ents[nents].cnt = cnt; ents[nents].src = src; ents[nents].cell = cell; nents++;
}
static void del_ent(int i) { free(ents[i].py); free(ents[i].w); memmove(&ents[i], &ents[i + 1], (nents - i - 1) * sizeof(Ent)); nents--; }
static void drop_src(int src) { for (int i = nents - 1; i >= 0; i--) if (ents[i].src == src) del_ent(i); }
static int find_ent(const char *w, int src) { for (int i = 0; i < nents; i++) if (ents[i].src == src && !strcmp(ents[i].w, w)) return i; return -1; }

static int find_en(const char *w) { for (int i = 0; i < nenw; i++) if (!strcasecmp(enw[i].w, w)) return i; return -1; }
static void add_en(const char *w, int cnt, int sys) {
    int i = find_en(w);
    if (i >= 0) { enw[i].cnt += cnt; if (sys) enw[i].sys = 1; return; }
    if (nenw == capenw) { capenw = capenw ? capenw * 2 : 256; enw = realloc(enw, capenw * sizeof(EnWord)); }
    enw[nenw].w = xstrdup(w); enw[nenw].cnt = cnt; enw[nenw].sys = sys; nenw++;
}
/* a system word forgets its use, a learned one goes */
static void del_en(int i) {
    if (enw[i].sys) enw[i].cnt = 0; else { free(enw[i].w); memmove(&enw[i], &enw[i + 1], (nenw - i - 1) * sizeof(EnWord)); nenw--; }
}

/* symbol lists: a "*sym<TAB>name s1 s2 ..." line of the system dictionary is one list */
typedef struct { char *name; char *s[128]; int n; } SymList;
static SymList syms[16]; static int nsyms;
static void add_sym(const char *w, int first) {
    if (first) { if (nsyms < 16) { syms[nsyms].name = xstrdup(w); syms[nsyms++].n = 0; } return; }
    SymList *l = &syms[nsyms - 1];
    if (nsyms && l->n < 128) l->s[l->n++] = xstrdup(w);
}

/* stroke (find mode 3) and wubi (4, 5) tables: a "*bh<TAB>code w1 w2" line gives the strokes h s p n z of a word,
   its characters' codes joined by '\'', and a "*wb<TAB>code w1 w2" line its wubi code */
typedef struct { char *code; char *w; int wb; } CodeEnt;
static CodeEnt *codeents; static int ncodeents, capcodeents;
static void add_code(const char *code, const char *w, int wb) {
    if (ncodeents == capcodeents) { capcodeents = capcodeents ? capcodeents * 2 : 128; codeents = realloc(codeents, capcodeents * sizeof(CodeEnt)); }
    codeents[ncodeents].code = xstrdup(code); codeents[ncodeents].w = xstrdup(w); codeents[ncodeents++].wb = wb;
}

/* parse "pinyin<TAB>w1 w2 ..." lines */
static int parse_dict(const char *buf, int src, int cell) {
    int added = 0;
    const char *p = buf;
    char line[4096];
    while (*p) {
        const char *e = strchr(p, '\n'); size_t n = e ? (size_t)(e - p) : strlen(p);
        if (n >= sizeof line) n = sizeof line - 1;
        memcpy(line, p, n); line[n] = 0; p = e ? e + 1 : p + n;
        if (n && line[n - 1] == '\r') line[--n] = 0;
        if (!line[0] || line[0] == '#') continue;
        char *tab = strchr(line, '\t'); if (!tab) continue;
        *tab = 0;
        for (char *k = line; *k; k++) *k = tolower((unsigned char)*k);
        char *save = NULL, *code = NULL; int first = 1;
        for (char *w = strtok_r(tab + 1, " \t", &save); w; w = strtok_r(NULL, " \t", &save)) {
            if (!strcmp(line, "*en")) add_en(w, 0, 1);
            else if (!strcmp(line, "*sym")) { add_sym(w, first); first = 0; }
            else if (!strcmp(line, "*bh") || !strcmp(line, "*wb")) { if (code) add_code(code, w, line[1] == 'w'); else code = w; }
            else { add_ent(line, w, 0, src, cell); added++; }
        }
    }
    return added;
}

/* ---------- files handed in by PlInit ---------- */
static char *paths[16];
static char *pkgname;

static void save_user(void) {
    FILE *f = paths[0] && *paths[0] ? fopen(paths[0], "wb") : NULL;
    if (!f) return;
    for (int i = 0; i < nents; i++) if (ents[i].src == SRC_USER) fprintf(f, "U\t%s\t%s\t%d\n", ents[i].w, ents[i].py, ents[i].cnt);
    for (int i = 0; i < nenw; i++) if (enw[i].cnt > 0) fprintf(f, "E\t%s\t%d\n", enw[i].w, enw[i].cnt);
    fclose(f);
}
static void load_user(void) {
    char *b = readfile(paths[0], NULL); if (!b) return;
    char *save = NULL;
    for (char *l = strtok_r(b, "\n", &save); l; l = strtok_r(NULL, "\n", &save)) {
        char w[256], py[256]; int c = 0;
        if (sscanf(l, "U\t%255[^\t]\t%255[^\t]\t%d", w, py, &c) == 3) add_ent(py, w, c, SRC_USER, 0);
        else if (sscanf(l, "E\t%255[^\t]\t%d", w, &c) == 2) add_en(w, c, 0);
    }
    free(b);
}

/* ---------- syllables ---------- */
static int is_syllable(const char *s, int n) {
    for (int i = 0; i < nents; i++) if (ents[i].src == SRC_SYS && !strchr(ents[i].py, '\'') && (int)strlen(ents[i].py) == n && !strncmp(ents[i].py, s, n)) return 1;
    return 0;
}
static int is_syl_prefix(const char *s, int n) {
    for (int i = 0; i < nents; i++) if (ents[i].src == SRC_SYS && !strchr(ents[i].py, '\'') && (int)strlen(ents[i].py) >= n && !strncmp(ents[i].py, s, n)) return 1;
    return 0;
}
/* pinyin of one character (first reading in the dictionary) */
static const char *char_py(const char *ch, int chlen) {
    for (int i = 0; i < nents; i++) if (!strchr(ents[i].py, '\'') && (int)strlen(ents[i].w) == chlen && !strncmp(ents[i].w, ch, chlen)) return ents[i].py;
    return NULL;
}
/* pinyin of a word from its characters; 0 when a char is unknown */
static int word_py(const char *w, char *out, int cap) {
    out[0] = 0;
    int n = u8len(w);
    for (int k = 0; k < n; k++) {
        int a = u8off(w, k), b = u8off(w, k + 1);
        const char *py = char_py(w + a, b - a);
        if (!py) return 0;
        if ((int)(strlen(out) + strlen(py) + 2) >= cap) return 0;
        if (k) strcat(out, "'");
        strcat(out, py);
    }
    return n > 0;
}

/* ---------- config, key map, shuangpin ---------- */
static signed char config[48] = {[1] = 1, [2] = 1, [7] = 1}, fuzzy[12]; /* until PlConfig: the settings' defaults */
static void to_ft(const char *s, char *out);
static char kmap[256][8]; static int kmapn[256];
static char encase[64];
static int sp_on;
/* built-in double-pinyin scheme: key -> finals; zh/ch/sh on v/i/u */
static const char *sp_yun[26] = {
    "a", "ou", "iao", "uang,iang", "e", "en", "eng", "ang", "i", "an", "ao", "ai", "ian", "in", "uo,o",
    "un", "iu", "uan", "ong,iong", "ue", "u", "ui", "ua,ia", "ie", "ing,uai", "ei"};
static char sp_custom[26][40]; static int sp_has_custom;
static const char *sp_yun_of(int k) { return sp_has_custom && sp_custom[k][0] ? sp_custom[k] : sp_yun[k]; }
static const char *sp_sheng_of(int k, char *buf) {
    char c = 'a' + k;
    if (c == 'v') return "zh";
    if (c == 'i') return "ch";
    if (c == 'u') return "sh";
    if (strchr("aeo", c)) return "";
    buf[0] = c; buf[1] = 0; return buf;
}

/* ---------- lookup ---------- */
#define MAXCAND 300
enum { F_CONTACT = 0x1, F_LX = 0x4, F_BW = 0x40, F_PHRASE = 0x80, F_EN = 0x100, F_CANDEL = 0x200 };
typedef struct { char *w; char py[160]; int consumed; int flag; int ent; int grp; int key; } Cand;
static Cand cands[MAXCAND]; static int ncand;
static Cand lists[32]; static int nlist;      /* mode 1 list: first-syllable spellings */
static unsigned char in[128]; static int inlen; /* input in letters (shuangpin turned to full pinyin) */
static char rawin[64];
static unsigned char shown[128];                 /* the input as PlGetShow spells it */
static int segs[64], nseg;
static int cur_mode;
static char lastword[256];                      /* last selected word, for association */
/* composition of several selections: learned as one word once the input is used up */
static char pend_w[256], pend_py[256], pend_rest[128];

static void clear_cands(void) { for (int i = 0; i < ncand; i++) free(cands[i].w); ncand = 0; }

static int letter_ok(int pos, char letter) {
    unsigned char c = in[pos];
    if (c == (unsigned char)letter) return 1;
    for (int k = 0; k < kmapn[c]; k++) if (tolower((unsigned char)kmap[c][k]) == letter) return 1;
    return 0;
}
/* fuzzy pinyin (PlConfig type 3, the MH0-MH11 settings): z/c/s ~ zh/ch/sh (bytes 0-2, see mfull) and
   these initials: n=l (3), f=h (4), r=l (5), k=g (11) */
static const char fuzzy_pairs[4][3] = {{'n', 'l', 3}, {'f', 'h', 4}, {'r', 'l', 5}, {'k', 'g', 11}};
/* first-syllable spellings picked from the list (PlQueryCmd 31), in order: each is a whole syllable over its keys
   (the front of one at the end of the input) */
static char pickc[64]; static int pickend[8], npick;
static int picked(void) { return npick ? pickend[npick - 1] : 0; }
static int seg_ok(int pos, const char *s, int l) {
    for (int j = 0; j < npick; j++) {
        int a = j ? pickend[j - 1] : 0;
        if (pos < pickend[j] && pos + l > a && (pos != a || pos + l != pickend[j] || ((int)strlen(s) != l && pos + l < inlen))) return 0;
    }
    for (int i = 0; i < l; i++) {
        if (in[pos + i] == '\'') return 0;
        if (pos + i < picked()) { if (pickc[pos + i] != s[i]) return 0; continue; }
        if (!letter_ok(pos + i, s[i])) {
            int ok = 0;
            for (int f = 0; f < 4 && i == 0; f++)
                if (fuzzy[(int)fuzzy_pairs[f][2]] && ((s[i] == fuzzy_pairs[f][0] && letter_ok(pos, fuzzy_pairs[f][1])) || (s[i] == fuzzy_pairs[f][1] && letter_ok(pos, fuzzy_pairs[f][0])))) ok = 1;
            if (!ok) return 0;
        }
    }
    return 1;
}

/* entry i is a single syllable of l letters that the keys in[pos..] type; the first such, or NULL */
static int is_key_syllable(int i, int pos, int l) {
    return ents[i].src == SRC_SYS && !strchr(ents[i].py, '\'') && (int)strlen(ents[i].py) == l && seg_ok(pos, ents[i].py, l);
}
static const char *key_syllable(int pos, int l) {
    for (int i = 0; i < nents; i++) if (is_key_syllable(i, pos, l)) return ents[i].py;
    return NULL;
}

static char syl[8][16]; static int nsyl;
static int mpos[8], mlen[8];                     /* where mfull found each syllable in the input */
static void split_py(const char *py) {
    nsyl = 0; const char *p = py;
    while (*p && nsyl < 8) {
        const char *e = strchr(p, '\''); int n = e ? (int)(e - p) : (int)strlen(p);
        if (n > 15) n = 15;
        memcpy(syl[nsyl], p, n); syl[nsyl][n] = 0; nsyl++;
        p = e ? e + 1 : p + n;
    }
}
/* the syllables k.. match in[pos..] up to the end; a syllable may be given by a prefix.
   *abbr counts the abbreviated syllables (best = fewest) */
static int mfull(int k, int pos, int *abbr) {
    if (pos < inlen && in[pos] == '\'') pos++;
    if (k == nsyl) return pos == inlen;
    if (pos >= inlen) return 0;
    int L = strlen(syl[k]);
    for (int l = L; l >= 1; l--) {
        if (pos + l > inlen || !seg_ok(pos, syl[k], l)) continue;
        int a = 0;
        if (mfull(k + 1, pos + l, &a)) { *abbr = a + (l < L); mpos[k] = pos; mlen[k] = l; return 1; }
    }
    /* fuzzy: the typed z/c/s stands for zh/ch/sh */
    if (L >= 2 && syl[k][1] == 'h' && strchr("zcs", syl[k][0]) && fuzzy[syl[k][0] == 'z' ? 0 : syl[k][0] == 'c' ? 1 : 2]
        && letter_ok(pos, syl[k][0])) {
        char tmp[16]; tmp[0] = syl[k][0]; strcpy(tmp + 1, syl[k] + 2);
        int l2 = strlen(tmp);
        for (int l = l2; l >= 1; l--) {
            if (pos + l > inlen || !seg_ok(pos, tmp, l)) continue;
            int a = 0;
            if (mfull(k + 1, pos + l, &a)) { *abbr = a + (l < l2); return 1; }
        }
    }
    return 0;
}
/* all syllables complete from in[0]; returns codes consumed or -1 */
static int mprefix(void) {
    int pos = 0;
    for (int k = 0; k < nsyl; k++) {
        if (pos < inlen && in[pos] == '\'') pos++;
        int L = strlen(syl[k]);
        if (pos + L > inlen || !seg_ok(pos, syl[k], L)) return -1;
        mpos[k] = pos; mlen[k] = L;
        pos += L;
    }
    /* double pinyin keeps its syllables whole */
    if (sp_on && pos < inlen && in[pos] != '\'') return -1;
    return pos;
}

static int has_cand(const char *w, int consumed) {
    for (int i = 0; i < ncand; i++) if (cands[i].consumed == consumed && !strcmp(cands[i].w, w)) return i + 1;
    return 0;
}
static int ct_has(const char *name);
/* the character set (config byte 2, the GBK setting): 0 is GB2312, whose words alone are shown */
static int gb2312_ok(const char *w) {
    static iconv_t cd = (iconv_t)-1;
    if (cd == (iconv_t)-1) cd = iconv_open("GB2312", "UTF-8");
    if (cd == (iconv_t)-1) return 1; /* no converter: every word is shown */
    char buf[512], *ip = (char *)w, *op = buf; size_t il = strlen(w), ol = sizeof buf;
    iconv(cd, NULL, NULL, NULL, NULL);
    return iconv(cd, &ip, &il, &op, &ol) != (size_t)-1;
}
static void push_cand(const char *w, const char *py, int consumed, int flag, int ent, int grp, int key) {
    int k = has_cand(w, consumed);
    /* a dictionary word the user picked: shown once, as the learned word (its raised frequency, deletable) */
    if (k && (flag & F_CANDEL) && !(cands[k - 1].flag & F_CANDEL)) { cands[k - 1].flag |= flag; cands[k - 1].ent = ent; cands[k - 1].key = key; return; }
    if (ncand >= MAXCAND || k || (!config[2] && !gb2312_ok(w))) return;
    Cand *c = &cands[ncand++];
    c->w = xstrdup(w); snprintf(c->py, sizeof c->py, "%s", py ? py : "");
    c->consumed = consumed; c->flag = flag | (ct_has(w) ? F_CONTACT : 0); c->ent = ent; c->grp = grp; c->key = key;
}

/* phrases */
typedef struct { int id, group, pos; char *code, *word; } Phrase;
typedef struct { int id, open; char *name; } PGroup;
static Phrase *phr; static int nphr, capphr, phr_next = 1;
static PGroup *pgr; static int npgr, capgr, pgr_next = 1;
static int phr_list_group;

static int group_open(int id) { for (int i = 0; i < npgr; i++) if (pgr[i].id == id) return pgr[i].open; return 1; }

static int en_ok(const char *w);
static int cmp_key(const void *a, const void *b) { return ((const Cand *)a)->key - ((const Cand *)b)->key; }
static int cmp_word(const void *a, const void *b) { return strcasecmp(((const Cand *)a)->w, ((const Cand *)b)->w); }

static void lookup_pinyin(void) {
    int start = ncand;
    /* 1. whole input: learned words, then dictionary words (exact before abbreviated) */
    for (int i = 0; i < nents; i++) {
        if (ents[i].src < 0) continue;
        split_py(ents[i].py);
        int abbr = 0;
        if (!mfull(0, 0, &abbr)) continue;
        int key = ents[i].src == SRC_USER ? -100000 - ents[i].cnt : (abbr * 10000 + i % 10000 - (nsyl > 1 ? 5000 : 0));
        if (ents[i].src == SRC_CONTACT) key = -50000;
        push_cand(ents[i].w, ents[i].py, inlen, ents[i].src == SRC_USER ? F_CANDEL : 0, i, 0, key);
    }
    qsort(cands + start, ncand - start, sizeof(Cand), cmp_key);
    /* pinyin correction (config byte 16, the CORRECTED setting): with no word for the whole input, those of the
       input with two neighbouring letters swapped ("nihoa": 你好) */
    for (int j = 0; config[16] && ncand == start && j + 1 < inlen; j++) {
        unsigned char t = in[j]; in[j] = in[j + 1]; in[j + 1] = t;
        for (int i = 0, abbr = 0; i < nents; i++) {
            if (ents[i].src < 0) continue;
            split_py(ents[i].py);
            if (mfull(0, 0, &abbr) && !abbr) push_cand(ents[i].w, ents[i].py, inlen, 0, i, 0, i);
        }
        in[j + 1] = in[j]; in[j] = t;
    }
    /* 2. words made of whole syllables that use the front of the input, longest first */
    for (int len = inlen - 1; len >= 1; len--) {
        int s2 = ncand;
        for (int i = 0; i < nents; i++) {
            if (ents[i].src < 0) continue;
            split_py(ents[i].py);
            if (mprefix() != len) continue;
            int key = ents[i].src == SRC_USER ? -100000 - ents[i].cnt : i;
            push_cand(ents[i].w, ents[i].py, len, ents[i].src == SRC_USER ? F_CANDEL : 0, i, 0, key);
        }
        qsort(cands + s2, ncand - s2, sizeof(Cand), cmp_key);
    }
    /* 3. the first syllable only begun ("w" of "wmd"): characters of the syllables it starts */
    if (nseg > 1 && segs[0] < inlen && !is_syllable((const char *)in, segs[0])) {
        for (int i = 0; i < nents; i++) {
            if (ents[i].src < 0 || strchr(ents[i].py, '\'') || (int)strlen(ents[i].py) < segs[0]) continue;
            if (seg_ok(0, ents[i].py, segs[0])) push_cand(ents[i].w, ents[i].py, segs[0], 0, i, 0, 0);
        }
    }
    /* my phrases whose code is the input (on nine keys, letters of its keys), at their position (none set: config
       byte 17, the 短语位置 setting, which is 0 with the 个性短语 setting off: no phrases) */
    for (int i = 0; i < nphr && config[17] > 0; i++) {
        if (!group_open(phr[i].group) || (strcasecmp(phr[i].code, rawin) && ((int)strlen(phr[i].code) != inlen || !en_ok(phr[i].code)))) continue;
        if (ncand >= MAXCAND) break;
        int at = (phr[i].pos > 0 ? phr[i].pos : config[17]) - 1;
        if (at > ncand) at = ncand;
        memmove(&cands[at + 1], &cands[at], (ncand - at) * sizeof(Cand));
        Cand *c = &cands[at]; ncand++;
        c->w = xstrdup(phr[i].word); c->py[0] = 0; c->consumed = inlen; c->flag = F_PHRASE; c->ent = -1; c->grp = 0; c->key = 0;
    }
}

static int en_ok(const char *w) { /* w starts with the input's letters, or with letters of its keys (12-key: 843 -> the) */
    for (int k = 0; k < inlen; k++) if (!w[k] || !letter_ok(k, tolower((unsigned char)w[k]))) return 0;
    return 1;
}
static void lookup_english(void) {
    /* the typed letters first, then known words that start with them, most used first */
    int start, keys = in[0] >= '0' && in[0] <= '9'; /* nine keys: the words their letters type come first */
    if (inlen == 0) return;
    int e = find_en((const char *)in), own = e >= 0 && enw[e].cnt > 0 && !enw[e].sys ? F_CANDEL : 0;
    if (!keys) push_cand((const char *)in, NULL, inlen, F_EN | own, -1, 0, 0); /* a learned word: deletable */
    start = ncand;
    for (int i = 0; i < nenw; i++)
        if (en_ok(enw[i].w) && strcasecmp(enw[i].w, rawin))
            push_cand(enw[i].w, NULL, inlen, F_EN | (enw[i].cnt > 0 && !enw[i].sys ? F_CANDEL : 0), -1, 0, -enw[i].cnt * 1000 + i);
    /* by letters with config byte 12 (the ENSORT setting) 1 */
    qsort(cands + start, ncand - start, sizeof(Cand), config[12] == 1 ? cmp_word : cmp_key);
    if (keys) push_cand((const char *)in, NULL, inlen, F_EN, -1, 0, 0);
    /* keep the case the user typed (PlSetEncase; the codes of registered keys come upper case, as keys) for the
       first letters, the typed letters' own candidate too */
    for (int i = keys ? start : start - 1; i < ncand; i++)
        for (int k = 0; k < inlen && cands[i].w[k]; k++)
            if (encase[k]) cands[i].w[k] = toupper((unsigned char)cands[i].w[k]);
}

/* association: the rest of longer words that start with the committed text */
static void associate(const char *w) {
    clear_cands();
    if (!w || !*w) return;
    snprintf(lastword, sizeof lastword, "%s", w);
    size_t n = strlen(w);
    for (int pass = 0; pass < 2; pass++) {
        const char *stem = w;
        if (pass == 1) { int k = u8len(w); if (k < 2) break; stem = w + u8off(w, k - 1); }
        size_t sn = strlen(stem);
        for (int i = 0; i < nents; i++)
            if (strlen(ents[i].w) > sn && !strncmp(ents[i].w, stem, sn) && ents[i].src >= 0 && ents[i].src != SRC_CONTACT)
                push_cand(ents[i].w + sn, NULL, 0, F_LX, i, 0, 0);
        if (ncand) break;
    }
    (void)n;
}

/* split the input into syllables for display: greedy longest syllable */
static void segment(void) {
    nseg = 0; int pos = 0;
    while (pos < inlen && nseg < 64) {
        if (in[pos] == '\'') { pos++; continue; }
        int best = 0;
        for (int l = 6; l >= 1; l--) if (pos + l <= inlen && !memchr(in + pos, '\'', l) && is_syllable((const char *)in + pos, l)) { best = l; break; }
        if (!best) for (int l = 6; l >= 1; l--) if (pos + l <= inlen && !memchr(in + pos, '\'', l) && is_syl_prefix((const char *)in + pos, l)) { best = l; break; }
        if (!best) best = 1;
        segs[nseg++] = best; pos += best;
    }
}

/* shuangpin: two keys per syllable -> full pinyin; in2raw maps input length to keys used */
static int in2raw[130];
static void sp_expand(const char *raw, int n) {
    inlen = 0; in2raw[0] = 0;
    for (int i = 0; i < n && inlen < 110; ) {
        char c1 = tolower((unsigned char)raw[i]);
        if (c1 < 'a' || c1 > 'z') { i++; continue; }
        char b[4], best[16] = ""; const char *sh = sp_sheng_of(c1 - 'a', b);
        if (i + 1 < n && isalpha((unsigned char)raw[i + 1])) {
            char c2 = tolower((unsigned char)raw[i + 1]), yb[40], *save = NULL;
            snprintf(yb, sizeof yb, "%s", sp_yun_of(c2 - 'a'));
            for (char *y = strtok_r(yb, ",", &save); y && !best[0]; y = strtok_r(NULL, ",", &save)) {
                char s2[16];
                if (sh[0]) snprintf(s2, sizeof s2, "%s%s", sh, y); else snprintf(s2, sizeof s2, "%c%s", c1, y[0] == c1 ? y + 1 : y);
                if (is_syllable(s2, strlen(s2))) strcpy(best, s2);
            }
            if (!best[0]) { char s2[3] = {c1, c2, 0}; if (is_syllable(s2, 2)) strcpy(best, s2); }
            if (!best[0]) snprintf(best, sizeof best, "%c%c", c1, c2);
            i += 2;
        } else { if (sh[0]) snprintf(best, sizeof best, "%s", sh); else { best[0] = c1; best[1] = 0; } i += 1; }
        if (inlen) { in[inlen++] = '\''; in2raw[inlen] = in2raw[inlen - 1]; }
        for (int k = 0; best[k]; k++) { in[inlen++] = best[k]; in2raw[inlen] = in2raw[inlen - 1]; }
        in2raw[inlen] = i;
    }
    in[inlen] = 0;
}
/* stroke and wubi: the input is the front of a code; '*' (and 'z' in wubi) is any letter, a '\'' in the input ends
   a character's strokes. Whole codes first; those of wubi carry F_BW, with which InputHandler commits a sole one */
static int coded(int mode) { return mode >= 3 && mode <= 5; }
static int code_match(const char *code, int wb, int *whole) {
    int i = 0, wild = 0;
    for (int k = 0; k < inlen; k++) {
        if (in[k] == '\'') {
            while (code[i] && code[i] != '\'') i++;
            if (!code[i++]) return 0;
            continue;
        }
        if (code[i] == '\'') { if (!config[7]) return 0; i++; } /* a word's next character (config byte 7, BHCUT) */
        if (!code[i]) return 0;
        if (in[k] == '*' || (wb && in[k] == 'z')) wild = 1;
        else if (in[k] != (unsigned char)code[i]) return 0;
        i++;
    }
    *whole = !code[i] && !wild;
    return 1;
}
static void lookup_codes(int wb) {
    for (int i = 0; i < ncodeents; i++) {
        int whole = 0;
        if (codeents[i].wb == wb && code_match(codeents[i].code, wb, &whole))
            push_cand(codeents[i].w, NULL, inlen, whole && wb ? F_BW : 0, -1, 0, whole ? i : i + 100000);
    }
    qsort(cands, ncand, sizeof(Cand), cmp_key);
}
static int raw_used(int consumed) { return sp_on && cur_mode != 2 && !coded(cur_mode) ? in2raw[consumed < 130 ? consumed : 129] : consumed; }

static int find_codes(JNIEnv *env, jbyteArray codes, int mode) {
    jbyte b[64]; memset(b, 0, sizeof b);
    if (codes) { jsize n = (*env)->GetArrayLength(env, codes); (*env)->GetByteArrayRegion(env, codes, 0, n < 64 ? n : 64, b); }
    int n = 0; while (n < 63 && b[n]) n++;
    memcpy(rawin, b, n); rawin[n] = 0;
    /* a new input that is not the rest of the last selection ends a composition */
    if (strcmp(rawin, pend_rest)) { pend_w[0] = pend_py[0] = pend_rest[0] = 0; }
    cur_mode = mode;
    clear_cands();
    if (sp_on && mode != 2 && !coded(mode)) sp_expand(rawin, n);
    else { inlen = n; for (int i = 0; i < n; i++) in[i] = (b[i] >= 'A' && b[i] <= 'Z') ? b[i] + 32 : (unsigned char)b[i]; in[n] = 0; }
    if (n == 0) return 0;
    segment();
    if (mode == 2) { /* find mode 2: predicted English (InputHandler.processKey(key, 2)) */ nseg = 1; segs[0] = inlen; lookup_english(); }
    else if (coded(mode)) {
        nseg = 1; segs[0] = inlen; lookup_codes(mode != 3);
        /* wubi and pinyin mixed (config byte 8, the WBPY setting): then the pinyin words of the whole input */
        if (mode != 3 && config[8]) { int k = ncand; lookup_pinyin(); while (ncand > k && cands[ncand - 1].consumed < inlen) free(cands[--ncand].w); }
    }
    else lookup_pinyin();
    /* nine keys: the display spells the first word's syllables over the keys that typed them, then for the rest
       of the keys the longest syllables they can type (in English the first word's letters) */
    memcpy(shown, in, inlen + 1);
    if (in[0] >= '0' && in[0] <= '9' && !coded(mode) && mode != 2) {
        int a = 0, pos = 0;
        nseg = 0;
        if (ncand && (split_py(cands[0].py), cands[0].consumed == inlen ? mfull(0, 0, &a) : mprefix() == cands[0].consumed))
            for (; nseg < nsyl; nseg++) { memcpy(shown + mpos[nseg], syl[nseg], mlen[nseg]); segs[nseg] = mlen[nseg]; pos = mpos[nseg] + mlen[nseg]; }
        while (pos < inlen && nseg < 64) {
            if (in[pos] == '\'') { pos++; continue; }
            int l = inlen - pos < 6 ? inlen - pos : 6; const char *p = NULL;
            for (; l > 1 && !(p = key_syllable(pos, l)); l--);
            if (!p) p = key_syllable(pos, 1);
            if (p) memcpy(shown + pos, p, l);
            segs[nseg++] = l; pos += l;
        }
    } else if (in[0] >= '0' && in[0] <= '9' && mode == 2 && ncand && (int)strlen(cands[0].w) >= inlen)
        memcpy(shown, cands[0].w, inlen); /* English on nine keys: the first word's letters over the keys */
    else if (mode == 2) for (int k = 0; k < inlen; k++) if (encase[k]) shown[k] = toupper(shown[k]); /* English: the case the candidates get */
    /* list of first-syllable spellings (on nine keys, those the first keys can type), longest first; after picks,
       those of the keys that follow them */
    nlist = 0;
    for (int l = 6; l >= 1 && !coded(mode); l--)
        for (int i = 0; i < nents && nlist < 32 && l <= inlen - picked(); i++) {
            const char *p = ents[i].py; int dup = 0;
            if (!is_key_syllable(i, picked(), l)) continue;
            for (int j = 0; j < nlist; j++) dup |= !strcmp(lists[j].py, p);
            if (!dup) { lists[nlist].w = NULL; lists[nlist].consumed = l; strcpy(lists[nlist].py, p); nlist++; }
        }
    return ncand;
}

/* ---------- learning ---------- */
static void learn(const char *w, const char *py, int add) {
    if (!w || u8len(w) < 2) return;
    char buf[256];
    if (!py || !*py) { if (!word_py(w, buf, sizeof buf)) return; py = buf; }
    int i = find_ent(w, SRC_USER);
    if (i >= 0) ents[i].cnt += add;
    else add_ent(py, w, add, SRC_USER, 0);
    save_user();
}

static int select_cand(int i) {
    if (i < 0 || i >= ncand) return 0;
    Cand *c = &cands[i];
    snprintf(lastword, sizeof lastword, "%s", c->w);
    if (c->flag & F_LX) return 0;
    if (cur_mode == 2 || (c->flag & F_EN)) { add_en(c->w, 1, 0); save_user(); return c->consumed; }
    if ((c->flag & F_PHRASE) || coded(cur_mode)) return raw_used(c->consumed);
    if (config[1]) learn(c->w, c->py, 1); /* the pick raises the word (config byte 1, the zicifreq setting) */
    if (c->consumed < inlen) {
        /* part of the input: remember it until the rest is chosen */
        if (strlen(pend_w) + strlen(c->w) < sizeof pend_w - 1 && strlen(pend_py) + strlen(c->py) < sizeof pend_py - 2) {
            strcat(pend_w, c->w);
            if (pend_py[0]) strcat(pend_py, "'");
            strcat(pend_py, c->py);
        }
        int rest = c->consumed; if (rest < inlen && in[rest] == '\'') rest++;
        int k = 0; /* the picks of the rest's keys */
        for (int j = 0; j < npick; j++) if (pickend[j] > rest) pickend[k++] = pickend[j] - rest;
        npick = k; memmove(pickc, pickc + rest, sizeof pickc - rest);
        snprintf(pend_rest, sizeof pend_rest, "%s", sp_on ? "" : rawin + (rest < (int)strlen(rawin) ? rest : (int)strlen(rawin)));
    } else if (pend_w[0]) {
        char w[256], py[256];
        snprintf(w, sizeof w, "%s%s", pend_w, c->w);
        snprintf(py, sizeof py, "%s'%s", pend_py, c->py);
        learn(w, py, 1);
        pend_w[0] = pend_py[0] = pend_rest[0] = 0;
    }
    return raw_used(c->consumed);
}

/* ---------- user word lists (PlFindUsWord) ---------- */
/* the words of the last search, kept as they were so ids stay valid across deletes */
static char *uslist[4096]; static int nuslist, uslist_en;
static void clear_uslist(void) { for (int i = 0; i < nuslist; i++) free(uslist[i]); nuslist = 0; }

/* ---------- contacts ---------- */
typedef struct { char *name; char *attr; char *value; } CtItem;
static CtItem *cts; static int ncts, capcts;
static char **ctattrs; static int nctattrs;
static int ctlast[256], nctlast;
static int ct_has(const char *name) { for (int i = 0; i < ncts; i++) if (!strcmp(cts[i].name, name)) return 1; return 0; }
static int ctcount(const char *name) {
    nctlast = 0;
    for (int i = 0; i < ncts && nctlast < 256; i++) if (!strcmp(cts[i].name, name)) ctlast[nctlast++] = i;
    return nctlast;
}
static void save_contacts(void) {
    FILE *f = paths[4] && *paths[4] ? fopen(paths[4], "wb") : NULL;
    if (!f) return;
    for (int i = 0; i < ncts; i++) fprintf(f, "%s\t%s\t%s\n", cts[i].name, cts[i].attr, cts[i].value);
    fclose(f);
}
static void add_contact(const char *name, const char *attr, const char *value) {
    if (ncts == capcts) { capcts = capcts ? capcts * 2 : 64; cts = realloc(cts, capcts * sizeof(CtItem)); }
    cts[ncts].name = xstrdup(name); cts[ncts].attr = xstrdup(attr ? attr : ""); cts[ncts].value = xstrdup(value ? value : ""); ncts++;
    if (find_ent(name, SRC_CONTACT) < 0) {
        char py[256];
        int ascii = 1; for (const char *p = name; *p; p++) if (*p & 0x80) ascii = 0;
        if (ascii) { add_en(name, 0, 0); }
        else if (word_py(name, py, sizeof py)) add_ent(py, name, 0, SRC_CONTACT, 0);
    }
}
static void clear_contacts(void) {
    for (int i = 0; i < ncts; i++) { free(cts[i].name); free(cts[i].attr); free(cts[i].value); }
    ncts = 0; drop_src(SRC_CONTACT);
}
static void load_contacts(void) {
    char *b = readfile(paths[4], NULL); if (!b) return;
    char *save = NULL;
    for (char *l = strtok_r(b, "\n", &save); l; l = strtok_r(NULL, "\n", &save)) {
        char *t1 = strchr(l, '\t'); if (!t1) continue; *t1++ = 0;
        char *t2 = strchr(t1, '\t'); if (!t2) continue; *t2++ = 0;
        add_contact(l, t1, t2);
    }
    free(b);
}

/* ---------- phrases ---------- */
static void save_phrases(void) {
    FILE *f = paths[2] && *paths[2] ? fopen(paths[2], "wb") : NULL;
    if (!f) return;
    for (int i = 0; i < npgr; i++) fprintf(f, "G\t%d\t%d\t%s\n", pgr[i].id, pgr[i].open, pgr[i].name);
    for (int i = 0; i < nphr; i++) fprintf(f, "P\t%d\t%d\t%s\t%s\n", phr[i].group, phr[i].pos, phr[i].code, phr[i].word);
    fclose(f);
}
static int add_group(const char *name, int open) {
    if (npgr == capgr) { capgr = capgr ? capgr * 2 : 16; pgr = realloc(pgr, capgr * sizeof(PGroup)); }
    pgr[npgr].id = pgr_next++; pgr[npgr].open = open; pgr[npgr].name = xstrdup(name ? name : "");
    return pgr[npgr++].id;
}
static int add_phrase(int group, int pos, const char *code, const char *word) {
    for (int i = 0; i < nphr; i++) if (phr[i].group == group && !strcmp(phr[i].code, code) && !strcmp(phr[i].word, word)) return -10012;
    if (nphr == capphr) { capphr = capphr ? capphr * 2 : 64; phr = realloc(phr, capphr * sizeof(Phrase)); }
    phr[nphr].id = phr_next++; phr[nphr].group = group; phr[nphr].pos = pos;
    phr[nphr].code = xstrdup(code); phr[nphr].word = xstrdup(word);
    return phr[nphr++].id;
}
static void del_phrase(int i) { free(phr[i].code); free(phr[i].word); memmove(&phr[i], &phr[i + 1], (nphr - i - 1) * sizeof(Phrase)); nphr--; }
static void load_phrases(void) {
    char *b = readfile(paths[2], NULL); if (!b) return;
    char *save = NULL;
    for (char *l = strtok_r(b, "\n", &save); l; l = strtok_r(NULL, "\n", &save)) {
        int id, open, g, pos; char s1[256], s2[512];
        if (sscanf(l, "G\t%d\t%d\t%255[^\n]", &id, &open, s1) == 3) {
            int nid = add_group(s1, open); pgr[npgr - 1].id = id; if (id >= pgr_next) pgr_next = id + 1; (void)nid;
        } else if (sscanf(l, "P\t%d\t%d\t%255[^\t]\t%511[^\n]", &g, &pos, s1, s2) == 4) add_phrase(g, pos, s1, s2);
    }
    free(b);
}
static int default_group(void) { return npgr ? pgr[0].id : add_group("default", 1); }

/* ---------- cells ---------- */
typedef struct { int id, enabled, server, ver, count; char *name, *author, *keywords, *info; } Cell;
static Cell cells[64]; static int ncells, cell_next = 1;
static void save_cells(void) {
    FILE *f = paths[3] && *paths[3] ? fopen(paths[3], "wb") : NULL;
    if (!f) return;
    for (int c = 0; c < ncells; c++) {
        fprintf(f, "#cell\t%d\t%d\t%d\t%d\t%s\t%s\t%s\t%s\n", cells[c].id, cells[c].enabled, cells[c].server, cells[c].ver,
                cells[c].name, cells[c].author, cells[c].keywords, cells[c].info);
        for (int i = 0; i < nents; i++) if ((ents[i].src == SRC_CELL || ents[i].src == -SRC_CELL) && ents[i].cell == cells[c].id) fprintf(f, "%s\t%s\n", ents[i].py, ents[i].w);
    }
    fclose(f);
}
static void drop_cell_words(int id) {
    for (int i = nents - 1; i >= 0; i--) if ((ents[i].src == SRC_CELL || ents[i].src == -SRC_CELL) && ents[i].cell == id) del_ent(i);
}
/* a cell text: "#cell<TAB>id<TAB>enabled<TAB>server<TAB>ver<TAB>name<TAB>author<TAB>keywords<TAB>info" headers
   followed by dictionary lines; an installed file may instead start with "#name <name>". A downloaded file
   starts with the magic line "bipt" or "bdsw" (the 4 bytes its Java callers check), which is skipped. On install
   a cell whose server id (> 0) is that of an installed cell replaces it, keeping its client id (an update). */
static int load_cell_text(char *b, int install) {
    int last = -1;
    char *save = NULL;
    for (char *l = strtok_r(b, "\n", &save); l; l = strtok_r(NULL, "\n", &save)) {
        size_t n = strlen(l); if (n && l[n - 1] == '\r') l[--n] = 0;
        if (last < 0 && (!strcmp(l, "bipt") || !strcmp(l, "bdsw"))) continue;
        if (startswith(l, "#cell\t") || startswith(l, "#name ") || last < 0) {
            if (ncells >= 64) return -1;
            Cell *c = &cells[ncells]; memset(c, 0, sizeof *c);
            char f[8][256]; int nf = 0; memset(f, 0, sizeof f);
            if (startswith(l, "#cell\t")) {
                char *p = l + 6, *s2 = NULL;
                for (char *t = strtok_r(p, "\t", &s2); t && nf < 8; t = strtok_r(NULL, "\t", &s2)) snprintf(f[nf++], 256, "%s", t);
                c->id = atoi(f[0]); c->enabled = atoi(f[1]); c->server = atoi(f[2]); c->ver = atoi(f[3]);
            } else {
                snprintf(f[4], 256, "%s", startswith(l, "#name ") ? l + 6 : "cell");
                c->enabled = 1; c->ver = 1;
            }
            c->name = xstrdup(f[4]); c->author = xstrdup(f[5]); c->keywords = xstrdup(f[6]); c->info = xstrdup(f[7]);
            int old = -1;
            for (int i = 0; install && c->server > 0 && i < ncells; i++) if (cells[i].server == c->server) old = i;
            if (old >= 0) {
                Cell *o = &cells[old]; c->id = o->id; drop_cell_words(o->id);
                free(o->name); free(o->author); free(o->keywords); free(o->info);
                *o = *c; last = old;
            } else {
                if (install || c->id <= 0) c->id = cell_next;
                if (c->id >= cell_next) cell_next = c->id + 1;
                last = ncells++;
            }
            if (startswith(l, "#")) continue;
        }
        char *tab = strchr(l, '\t'); if (!tab || l[0] == '#') continue;
        *tab = 0;
        char *s3 = NULL;
        for (char *w = strtok_r(tab + 1, " \t", &s3); w; w = strtok_r(NULL, " \t", &s3)) { add_ent(l, w, 0, SRC_CELL, cells[last].id); cells[last].count++; }
    }
    return last >= 0 ? cells[last].id : -1;
}
static int cell_index(int id) { for (int i = 0; i < ncells; i++) if (cells[i].id == id) return i; return -1; }
static void free_cells(void) {
    for (int i = 0; i < ncells; i++) { free(cells[i].name); free(cells[i].author); free(cells[i].keywords); free(cells[i].info); }
    ncells = 0; drop_src(SRC_CELL); drop_src(-SRC_CELL);
}
/* disabled cells keep their words out of the lookup by moving them aside */
static void apply_cell_enable(void) {
    for (int i = 0; i < nents; i++) if (ents[i].src == SRC_CELL || ents[i].src == -SRC_CELL) {
        int ci = cell_index(ents[i].cell);
        ents[i].src = (ci >= 0 && cells[ci].enabled) ? SRC_CELL : -SRC_CELL;
    }
}

/* ---------- CZ blob and init ---------- */
static char *cz; static int czcap, czlen;

static void reset_all(void) {
    clear_cands();
    for (int i = 0; i < nents; i++) { free(ents[i].py); free(ents[i].w); }
    nents = 0;
    for (int i = 0; i < nenw; i++) free(enw[i].w);
    nenw = 0;
    for (; ncodeents > 0; ncodeents--) { free(codeents[ncodeents - 1].code); free(codeents[ncodeents - 1].w); }
    for (; nsyms > 0; nsyms--) { SymList *l = &syms[nsyms - 1]; free(l->name); for (int j = 0; j < l->n; j++) free(l->s[j]); }
    for (int i = 0; i < nphr; i++) { free(phr[i].code); free(phr[i].word); }
    nphr = 0;
    for (int i = 0; i < npgr; i++) free(pgr[i].name);
    npgr = 0;
    for (int i = 0; i < ncts; i++) { free(cts[i].name); free(cts[i].attr); free(cts[i].value); }
    ncts = 0;
    free_cells();
    clear_uslist(); nlist = 0; lastword[0] = 0; pend_w[0] = pend_py[0] = pend_rest[0] = 0;
}

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_baidu_input_PlumCore_##name

FN(jboolean, PlCzAlloc)(JNIEnv *env, jobject o, jint size) {
    free(cz); cz = NULL; czlen = 0; czcap = 0;
    if (size <= 0) return JNI_FALSE;
    cz = malloc(size + 1); if (!cz) return JNI_FALSE;
    czcap = size; return JNI_TRUE;
}
FN(jboolean, PlCzAppend)(JNIEnv *env, jobject o, jbyteArray buf, jint off, jint len) {
    if (!cz || off < 0 || len < 0 || off + len > czcap) return JNI_FALSE;
    (*env)->GetByteArrayRegion(env, buf, 0, len, (jbyte *)cz + off);
    if (off + len > czlen) czlen = off + len;
    return JNI_TRUE;
}
FN(jboolean, PlCzCheck)(JNIEnv *env, jobject o, jint total) {
    if (!cz || total != czlen || total <= 0) return JNI_FALSE;
    cz[czlen] = 0;
    /* the text must hold dictionary lines */
    return strchr(cz, '\t') ? JNI_TRUE : JNI_FALSE;
}

FN(jboolean, PlInit)(JNIEnv *env, jobject o, jobjectArray p, jobject pkg, jboolean czValid) {
    reset_all();
    for (int i = 0; i < 16; i++) { free(paths[i]); paths[i] = NULL; }
    if (p) {
        int n = (*env)->GetArrayLength(env, p);
        for (int i = 0; i < n && i < 16; i++) paths[i] = jstr(env, (jstring)(*env)->GetObjectArrayElement(env, p, i));
    }
    if (pkg) {
        jclass c = (*env)->GetObjectClass(env, pkg);
        jfieldID f = (*env)->GetFieldID(env, c, "packageName", "Ljava/lang/String;");
        free(pkgname); pkgname = f ? jstr(env, (jstring)(*env)->GetObjectField(env, pkg, f)) : NULL;
    }
    if (czValid && cz) parse_dict(cz, SRC_SYS, 0);
    long n10 = 0; char *b = readfile(paths[10], &n10);
    /* the custom file is imported (FileImportTask mode 4) only after a 4-byte little-endian header below 64 */
    if (b) { parse_dict(n10 > 4 && !b[1] && !b[2] && !b[3] ? b + 4 : b, SRC_CUSTOM, 0); free(b); }
    load_user(); load_phrases(); load_contacts();
    b = readfile(paths[3], NULL);
    if (b) { load_cell_text(b, 0); free(b); apply_cell_enable(); }
    return nents > 0 ? JNI_TRUE : JNI_FALSE;
}
FN(void, PlFlush)(JNIEnv *env, jobject o) { save_user(); save_phrases(); save_cells(); save_contacts(); }
FN(void, PlClose)(JNIEnv *env, jobject o) { reset_all(); free(cz); cz = NULL; czlen = czcap = 0; }
FN(void, PlClean)(JNIEnv *env, jobject o) { clear_cands(); nlist = 0; inlen = 0; rawin[0] = 0; }

FN(jint, PlConfig)(JNIEnv *env, jobject o, jbyteArray cfg, jint type) {
    if (!cfg) return -1;
    jsize n = (*env)->GetArrayLength(env, cfg);
    if (type == 1) { (*env)->GetByteArrayRegion(env, cfg, 0, n < 48 ? n : 48, (jbyte *)config); sp_on = config[9] != 0; }
    else if (type == 3) (*env)->GetByteArrayRegion(env, cfg, 0, n < 12 ? n : 12, (jbyte *)fuzzy);
    else return -1;
    return 0;
}

/* ---------- lookup natives ---------- */
FN(jint, PlFind)(JNIEnv *env, jobject o, jbyteArray codes, jint sel, jint mode) {
    /* find mode 6 (the symbol key, InputHandler action 7, and a list picked): the symbol lists (PlCount(1)),
       whatever was typed before; a list choice (sel, from 1) gives that list's symbols */
    if (mode == 6) {
        clear_cands();
        for (nlist = 0; nlist < nsyms; nlist++) {
            lists[nlist].w = NULL; lists[nlist].consumed = 0; snprintf(lists[nlist].py, sizeof lists[nlist].py, "%s", syms[nlist].name);
        }
        for (int j = 0; sel > 0 && sel <= nsyms && j < syms[sel - 1].n; j++) {
            memset(&cands[ncand], 0, sizeof(Cand)); cands[ncand++].w = xstrdup(syms[sel - 1].s[j]);
        }
        /* the imported symbols (IPTFILES[6], PlSymImport), apart by spaces or lines, are the last list, 自定义 */
        char *b = readfile(paths[6], NULL), *save = NULL;
        for (char *w = b ? strtok_r(b, " \t\r\n", &save) : NULL; w && ncand < MAXCAND; w = strtok_r(NULL, " \t\r\n", &save)) {
            if (nlist == nsyms) { lists[nlist].w = NULL; lists[nlist].consumed = 0; strcpy(lists[nlist++].py, "自定义"); }
            if (sel == nlist) { memset(&cands[ncand], 0, sizeof(Cand)); cands[ncand++].w = xstrdup(w); }
        }
        free(b);
        return ncand;
    }
    return find_codes(env, codes, mode);
}
FN(jint, PlCount)(JNIEnv *env, jobject o, jint mode) {
    if (mode == 0) return ncand;
    /* 1 and 5: spellings of the first syllable; 6 (a list the session frames with its own labels) is empty */
    if (mode == 1 || mode == 5) return nlist;
    if (mode == 100) return nuslist;
    return 0;
}

static void fill_cs(JNIEnv *env, jobject cs, const char *value, int index, int flag) {
    jclass c = (*env)->GetObjectClass(env, cs);
    (*env)->SetObjectField(env, cs, (*env)->GetFieldID(env, c, "value", "Ljava/lang/String;"), value ? (*env)->NewStringUTF(env, value) : NULL);
    (*env)->SetIntField(env, cs, (*env)->GetFieldID(env, c, "index", "I"), index);
    (*env)->SetShortField(env, cs, (*env)->GetFieldID(env, c, "flag", "S"), (jshort)flag);
    (*env)->SetByteField(env, cs, (*env)->GetFieldID(env, c, "emojiIndex", "B"), -1);
    (*env)->SetObjectField(env, cs, (*env)->GetFieldID(env, c, "pinyin", "[B"), NULL);
}

FN(jint, PlGetStr)(JNIEnv *env, jobject o, jobject cs, jint idx, jint mode) {
    if (!cs) return 0;
    const char *v = NULL; int flag = 0;
    static char ft[1024];
    if (mode == 0) { if (idx >= 0 && idx < ncand) { v = cands[idx].w; flag = cands[idx].flag; } }
    else if (mode == 1 || mode == 5) { if (idx >= 0 && idx < nlist) v = lists[idx].py; }
    else if (mode == 100) {
        if (idx >= 0 && idx < nuslist) {
            v = uslist[idx];
            flag = uslist_en ? F_EN | F_CANDEL : F_CANDEL;
        }
    }
    /* traditional output (config byte 6, the BIG5 setting) */
    if (mode == 0 && v && config[6]) { to_ft(v, ft); v = ft; }
    fill_cs(env, cs, v, idx, flag);
    return v ? u8len(v) : 0;
}

FN(jstring, PlGetShow)(JNIEnv *env, jobject o, jint idx, jbyteArray lens) {
    char out[200]; int k = 0, pos = 0;
    jbyte l[64]; memset(l, 0, sizeof l);
    for (int s = 0; s < nseg && k < 190; s++) {
        while (pos < inlen && in[pos] == '\'') pos++;
        int start = k;
        if (s > 0) out[k++] = '\'';
        for (int i = 0; i < segs[s] && pos < inlen && k < 190; i++) out[k++] = shown[pos++];
        if (s < 64) l[s] = (jbyte)(k - start);
    }
    out[k] = 0;
    if (lens) { jsize n = (*env)->GetArrayLength(env, lens); (*env)->SetByteArrayRegion(env, lens, 0, n < 64 ? n : 64, l); }
    return (*env)->NewStringUTF(env, out);
}

FN(jintArray, PlMatchInfo)(JNIEnv *env, jobject o, jint idx) {
    jint r[2] = {0, 0};
    if (idx >= 0 && idx < ncand) { r[0] = u8len(cands[idx].w); r[1] = raw_used(cands[idx].consumed); }
    jintArray a = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, a, 0, 2, r);
    return a;
}
/* the keys of a whole wubi code (find mode 5 commits a sole candidate there) */
FN(jint, PlGetMatchLen)(JNIEnv *env, jobject o) { return 4; }
FN(jint, PlIsLongJP)(JNIEnv *env, jobject o) {
    /* every syllable given by its first letter only */
    if (inlen < 3 || ncand == 0) return 0;
    split_py(cands[0].py);
    return cands[0].consumed == inlen && nsyl == inlen ? 1 : 0;
}

static int seg_start(int s) { int pos = 0; for (int i = 0; i < s; i++) { while (pos < inlen && in[pos] == '\'') pos++; pos += segs[i]; } return pos; }

FN(jint, PlQueryCmd)(JNIEnv *env, jobject o, jint idx, jint cmd) {
    switch (cmd) {
    case 1: return select_cand(idx);
    case 41: { /* association for candidate idx */
        char w[256];
        if (idx >= 0 && idx < ncand) snprintf(w, sizeof w, "%s", cands[idx].w); else snprintf(w, sizeof w, "%s", lastword);
        associate(w); return ncand;
    }
    case 42: { char w[256]; snprintf(w, sizeof w, "%s", lastword); associate(w); return ncand; }
    case 6: case 30: npick = 0; clear_cands(); nlist = 0; inlen = 0; rawin[0] = 0; nseg = 0; pend_w[0] = pend_py[0] = pend_rest[0] = 0; return 0;
    case 8: return nseg;
    case 9: return idx >= 0 && idx < nseg ? segs[idx] : 0;
    case 31: case 33: /* 31 picks list item idx: its spelling for the keys after the earlier picks */
        if (idx < 0 || idx >= nlist) return 0;
        if (cmd == 31 && npick < 8) { memcpy(pickc + picked(), lists[idx].py, lists[idx].consumed); pickend[npick] = picked() + lists[idx].consumed; npick++; }
        return lists[idx].consumed;
    case 34: return 0;
    case 32: if (npick) npick--; return 0; /* undo the last pick */
    case 2: { /* undo the last partial selection */
        char *q = strrchr(pend_py, '\'');
        if (pend_w[0]) {
            int n = u8len(pend_w), cut = n;
            if (q) { split_py(q + 1); cut = n - 1; } else cut = 0;
            pend_w[u8off(pend_w, cut)] = 0;
            if (q) *q = 0; else pend_py[0] = 0;
            pend_rest[0] = 0;
        }
        return 0;
    }
    case 35: return pend_w[0] ? u8len(pend_w) : 0;
    case 40: return idx >= 0 && idx < ncand && (cands[idx].flag & F_CONTACT) ? 1 : 0;
    case 4: { /* delete the learned word of candidate idx (an English one too) */
        if (idx < 0 || idx >= ncand) return -1;
        int e = cands[idx].flag & F_EN ? find_en(cands[idx].w) : -1;
        if (e >= 0) { del_en(e); save_user(); return 0; }
        e = find_ent(cands[idx].w, SRC_USER);
        if (e < 0) return -1;
        del_ent(e); save_user(); return 0;
    }
    case 21: { /* 1: a learned word that also stands in a dictionary (its frequency is restored), 0: delete it */
        if (idx < 0 || idx >= ncand || find_ent(cands[idx].w, SRC_USER) < 0) return 0;
        for (int i = 0; i < nents; i++) if (ents[i].src >= 0 && ents[i].src != SRC_USER && !strcmp(ents[i].w, cands[idx].w)) return 1;
        return 0;
    }
    default: return 0;
    }
}

/* ---------- learning natives ---------- */
FN(jint, PlAdjustEnWord)(JNIEnv *env, jobject o, jstring word, jint mode) {
    char *w = jstr(env, word); if (!w || !*w) { free(w); return -1; }
    add_en(w, 1, 0); save_user(); free(w); return 0;
}
FN(jint, PlAdjustCnWordbyUni)(JNIEnv *env, jobject o, jstring word, jstring code, jint mode) {
    char *w = jstr(env, word), *c = jstr(env, code);
    int r = -1;
    if (w && *w) {
        char py[256]; int ok = word_py(w, py, sizeof py);
        if (ok) { learn(w, py, 1); r = 0; }
    }
    free(w); free(c); return r;
}
static char *chars_utf8(JNIEnv *env, jcharArray a, int n) {
    if (!a) return NULL;
    jsize al = (*env)->GetArrayLength(env, a); if (n > al) n = al; if (n < 0) n = 0;
    jchar *b = malloc((n + 1) * sizeof(jchar));
    (*env)->GetCharArrayRegion(env, a, 0, n, b);
    jstring s = (*env)->NewString(env, b, n); free(b);
    char *r = jstr(env, s); (*env)->DeleteLocalRef(env, s); return r;
}
FN(jint, PlAdjustCnWordbyHW)(JNIEnv *env, jobject o, jcharArray chars, jint len) {
    char *w = chars_utf8(env, chars, len); int r = -1;
    if (w && *w) { char py[256]; if (word_py(w, py, sizeof py)) { learn(w, py, 1); r = 0; } }
    free(w); return r;
}
FN(jint, PlFindLianbyHW)(JNIEnv *env, jobject o, jcharArray chars, jint len) {
    char *w = chars_utf8(env, chars, len); associate(w ? w : ""); free(w); return ncand;
}

/* a few simplified -> traditional pairs */
static const char *ft_pairs[][2] = {
    {"国", "國"}, {"们", "們"}, {"说", "說"}, {"时", "時"}, {"会", "會"}, {"来", "來"}, {"这", "這"}, {"个", "個"},
    {"为", "為"}, {"学", "學"}, {"对", "對"}, {"过", "過"}, {"后", "後"}, {"发", "發"}, {"么", "麼"}, {"电", "電"},
    {"视", "視"}, {"话", "話"}, {"脑", "腦"}, {"见", "見"}, {"还", "還"}, {"经", "經"}, {"东", "東"}, {"书", "書"},
    {"长", "長"}, {"开", "開"}, {"门", "門"}, {"问", "問"}, {"间", "間"}, {"马", "馬"}, {"鸟", "鳥"}, {"鱼", "魚"},
    {"车", "車"}, {"语", "語"}, {"机", "機"}, {"乐", "樂"}, {"爱", "愛"}, {"谢", "謝"}, {"样", "樣"}, {"没", "沒"},
    {"华", "華"}, {"龙", "龍"}, {"万", "萬"}, {"与", "與"}, {"写", "寫"}, {"号", "號"}, {"气", "氣"}, {"输", "輸"}};
/* s in traditional characters, into out (1024 bytes) */
static void to_ft(const char *s, char *out) {
    int k = 0;
    int n = u8len(s);
    for (int i = 0; i < n; i++) {
        int a = u8off(s, i), b = u8off(s, i + 1);
        const char *rep = NULL;
        for (size_t j = 0; j < sizeof ft_pairs / sizeof ft_pairs[0]; j++)
            if ((int)strlen(ft_pairs[j][0]) == b - a && !strncmp(ft_pairs[j][0], s + a, b - a)) rep = ft_pairs[j][1];
        int l = rep ? (int)strlen(rep) : b - a;
        if (k + l >= 1024) break;
        memcpy(out + k, rep ? rep : s + a, l); k += l;
    }
    out[k] = 0;
}
FN(jstring, PlFindFT)(JNIEnv *env, jobject o, jstring str) {
    char *s = jstr(env, str); if (!s) return NULL;
    char out[1024]; to_ft(s, out); free(s);
    return (*env)->NewStringUTF(env, out);
}

/* ---------- keys and shuangpin ---------- */
FN(jbyteArray, PlGetHWPinyin)(JNIEnv *env, jobject o, jchar ch) {
    jstring s = (*env)->NewString(env, &ch, 1);
    char *u = jstr(env, s);
    const char *py = u ? char_py(u, strlen(u)) : NULL;
    free(u);
    if (!py) return NULL;
    jbyte b[13]; memset(b, 0, sizeof b);
    int n = strlen(py); if (n > 10) n = 10;
    memcpy(b, py, n); b[10] = (jbyte)n; b[11] = 0; b[12] = 0;
    jbyteArray a = (*env)->NewByteArray(env, 13);
    (*env)->SetByteArrayRegion(env, a, 0, 13, b);
    return a;
}
static jint put_list(JNIEnv *env, jbyteArray out, const char *s) {
    if (!out) return 0;
    jsize cap = (*env)->GetArrayLength(env, out);
    jsize n = strlen(s); if (n > cap) n = cap;
    (*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *)s);
    return n;
}
FN(jint, PlGetSPMapSheng)(JNIEnv *env, jobject o, jbyte key, jbyteArray out) {
    int k = tolower((unsigned char)key) - 'a'; if (k < 0 || k >= 26) return 0;
    char b[4]; const char *sh = sp_sheng_of(k, b);
    return put_list(env, out, sh);
}
FN(jint, PlGetSPMapYun)(JNIEnv *env, jobject o, jbyte key, jbyteArray out) {
    int k = tolower((unsigned char)key) - 'a'; if (k < 0 || k >= 26) return 0;
    return put_list(env, out, sp_yun_of(k));
}
/* a scheme file: lines "key=final[,final]" replace the built-in finals of that key; "" = built-in */
FN(jint, PlSetSP)(JNIEnv *env, jobject o, jstring path) {
    char *p = jstr(env, path);
    memset(sp_custom, 0, sizeof sp_custom); sp_has_custom = 0;
    char *b = readfile(p, NULL); free(p);
    if (!b) return 0;
    char *save = NULL; int n = 0;
    for (char *l = strtok_r(b, "\r\n", &save); l; l = strtok_r(NULL, "\r\n", &save)) {
        if (l[0] >= 'a' && l[0] <= 'z' && l[1] == '=') { snprintf(sp_custom[l[0] - 'a'], 40, "%s", l + 2); n++; }
    }
    free(b); sp_has_custom = n > 0; return n;
}
FN(jint, PlSetKeyMap)(JNIEnv *env, jobject o, jint key, jchar ch) {
    if (key < 0 || key > 255 || ch == 0 || ch > 127) return -1;
    for (int i = 0; i < kmapn[key]; i++) if (kmap[key][i] == (char)ch) return 0;
    if (kmapn[key] < 8) kmap[key][kmapn[key]++] = (char)ch;
    return 0;
}
FN(void, PlCleanKeyMap)(JNIEnv *env, jobject o) { memset(kmapn, 0, sizeof kmapn); }
FN(jint, PlSetEncase)(JNIEnv *env, jobject o, jbyteArray flags) {
    if (!flags) return -1;
    jsize n = (*env)->GetArrayLength(env, flags);
    (*env)->GetByteArrayRegion(env, flags, 0, n < 64 ? n : 64, (jbyte *)encase);
    return 0;
}
/* 0 no syllable goes on with the letter, 2 one does, 3 it completes a syllable; 1 with no input */
FN(jint, PlGetHotLetter)(JNIEnv *env, jobject o, jbyteArray state) {
    if (!state) return -1;
    jsize n = (*env)->GetArrayLength(env, state);
    jbyte s[32]; memset(s, 1, sizeof s);
    if (inlen > 0 && nseg > 0) {
        int st = seg_start(nseg - 1);
        while (st < inlen && in[st] == '\'') st++;
        char tail[16]; int tl = inlen - st; if (tl > 14) tl = 14;
        memcpy(tail, in + st, tl);
        for (int c = 0; c < 26; c++) {
            tail[tl] = 'a' + c;
            s[c] = is_syllable(tail, tl + 1) ? 3 : is_syl_prefix(tail, tl + 1) ? 2 : 0;
        }
    }
    (*env)->SetByteArrayRegion(env, state, 0, n < 27 ? n : 27, s);
    return 0;
}

/* ---------- versions and checks ---------- */
static int gram_version(void) {
    char *b = readfile(paths[13], NULL); int v = 0;
    if (b) { sscanf(b, "#gram %d", &v); free(b); }
    return v;
}
FN(jint, PlGetGramVersion)(JNIEnv *env, jobject o) { return gram_version(); }
FN(jint, PlGetCoreVersion)(JNIEnv *env, jobject o) { return 20130808; }
FN(jint, PlCellGetSysVER)(JNIEnv *env, jobject o) {
    int v = 0; if (cz) sscanf(cz, "#ver %d", &v);
    return v;
}
FN(jint, PlCellGetVer)(JNIEnv *env, jobject o, jint type) {
    int v = 0;
    for (int i = 0; i < ncells; i++) v += cells[i].ver;
    return type == 0 ? ncells : v;
}
/* md5 through the JDK; out gets the 32 hex digit values (0-15) */
FN(jint, PlCheckFileMD5)(JNIEnv *env, jobject o, jstring path, jbyteArray out) {
    char *p = jstr(env, path); long n = 0;
    char *b = readfile(p, &n); free(p);
    if (!b || !out) { free(b); return -1; }
    jclass md = (*env)->FindClass(env, "java/security/MessageDigest");
    jobject d = (*env)->CallStaticObjectMethod(env, md, (*env)->GetStaticMethodID(env, md, "getInstance", "(Ljava/lang/String;)Ljava/security/MessageDigest;"), (*env)->NewStringUTF(env, "MD5"));
    jbyteArray in_ = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, in_, 0, n, (jbyte *)b); free(b);
    jbyteArray r = (jbyteArray)(*env)->CallObjectMethod(env, d, (*env)->GetMethodID(env, md, "digest", "([B)[B"), in_);
    if ((*env)->ExceptionCheck(env) || !r) { (*env)->ExceptionClear(env); return -1; }
    jbyte dg[16], hex[32];
    (*env)->GetByteArrayRegion(env, r, 0, 16, dg);
    for (int i = 0; i < 16; i++) { hex[2 * i] = (dg[i] >> 4) & 0xF; hex[2 * i + 1] = dg[i] & 0xF; }
    jsize cap = (*env)->GetArrayLength(env, out);
    (*env)->SetByteArrayRegion(env, out, 0, cap < 32 ? cap : 32, hex);
    return 0;
}

/* ---------- import and export ---------- */
/* gram file: "#gram <version>" then dictionary lines of word pairs; 0 = ok */
FN(jint, PlGramRefresh)(JNIEnv *env, jobject o, jstring path) {
    char *p = jstr(env, path); char *b = readfile(p, NULL); free(p);
    int v = 0;
    if (!b || sscanf(b, "#gram %d", &v) != 1) { free(b); return -1; }
    if (paths[13] && *paths[13] && strcmp(paths[13], "")) {
        FILE *f = fopen(paths[13], "wb"); if (f) { fputs(b, f); fclose(f); }
    }
    free(b); return 0;
}
/* symbols: one symbol (or short string) a line, kept in dataDir file IPTFILES[6] */
FN(jint, PlSymImport)(JNIEnv *env, jobject o, jstring path, jboolean overwrite) {
    char *p = jstr(env, path); long n = 0; char *b = readfile(p, &n); free(p);
    if (!b) return -1;
    int lines = 0; for (long i = 0; i < n; i++) if (b[i] == '\n') lines++;
    if (n && b[n - 1] != '\n') lines++;
    FILE *f = paths[6] && *paths[6] ? fopen(paths[6], overwrite ? "wb" : "ab") : NULL;
    if (f) { fwrite(b, 1, n, f); fclose(f); }
    free(b); return lines;
}
FN(jint, PlSymExport)(JNIEnv *env, jobject o, jstring path) {
    char *p = jstr(env, path); long n = 0; char *b = readfile(paths[6], &n);
    FILE *f = p ? fopen(p, "wb") : NULL; free(p);
    if (!f) { free(b); return -1; }
    int lines = 0;
    if (b) { fwrite(b, 1, n, f); for (long i = 0; i < n; i++) if (b[i] == '\n') lines++; }
    fclose(f); free(b); return lines;
}
/* phrase text: "code=word" or "code,pos=word" a line; a line "[group]" starts a group */
FN(jint, PlPhraseImport)(JNIEnv *env, jobject o, jstring path) {
    char *p = jstr(env, path); char *b = readfile(p, NULL); free(p);
    if (!b) return -1;
    int g = default_group(), n = 0; char *save = NULL;
    for (char *l = strtok_r(b, "\r\n", &save); l; l = strtok_r(NULL, "\r\n", &save)) {
        if (!strncmp(l, "\xEF\xBB\xBF", 3)) l += 3;
        if (l[0] == '[') { char *e = strchr(l, ']'); if (e) *e = 0; g = add_group(l + 1, 1); continue; }
        char *eq = strchr(l, '='); if (!eq) continue; *eq = 0;
        int pos = 1; char *cm = strchr(l, ','); if (cm) { *cm = 0; pos = atoi(cm + 1); }
        if (add_phrase(g, pos, l, eq + 1) > 0) n++;
    }
    free(b); save_phrases(); return n;
}
FN(jint, PlPhraseExport)(JNIEnv *env, jobject o, jstring path, jint group) {
    char *p = jstr(env, path); FILE *f = p ? fopen(p, "wb") : NULL; free(p);
    if (!f) return -1;
    int n = 0;
    for (int gi = 0; gi < npgr; gi++) {
        if (group > 0 && pgr[gi].id != group) continue;
        fprintf(f, "[%s]\n", pgr[gi].name);
        for (int i = 0; i < nphr; i++) if (phr[i].group == pgr[gi].id) { fprintf(f, "%s,%d=%s\n", phr[i].code, phr[i].pos, phr[i].word); n++; }
    }
    fclose(f); return n;
}
/* user words: mode 1 Chinese "word<TAB>pinyin<TAB>count" (UTF-16LE with its mark, as SyncRequest reads
   the Chinese file), mode 2 English "word<TAB>count" (UTF-8) */
FN(jint, PlExportWords)(JNIEnv *env, jobject o, jstring path, jbyte mode) {
    char *p = jstr(env, path); FILE *f = p ? fopen(p, "wb") : NULL; free(p);
    if (!f) return -1;
    int n = 0;
    if (mode == 2) { for (int i = 0; i < nenw; i++) if (enw[i].cnt > 0) { fprintf(f, "%s\t%d\r\n", enw[i].w, enw[i].cnt); n++; } }
    else {
        fputc(0xFF, f); fputc(0xFE, f);
        for (int i = 0; i < nents; i++) if (ents[i].src == SRC_USER) {
            char line[600]; snprintf(line, sizeof line, "%s\t%s\t%d\r\n", ents[i].w, ents[i].py, ents[i].cnt);
            jstring js = (*env)->NewStringUTF(env, line);
            jsize k = (*env)->GetStringLength(env, js); const jchar *c = (*env)->GetStringChars(env, js, NULL);
            for (jsize j = 0; j < k; j++) { fputc(c[j] & 0xFF, f); fputc(c[j] >> 8, f); }
            (*env)->ReleaseStringChars(env, js, c); (*env)->DeleteLocalRef(env, js); n++;
        }
    }
    fclose(f); return n;
}
FN(jint, PlImportWords)(JNIEnv *env, jobject o, jstring path, jint mode) {
    char *p = jstr(env, path); long len = 0; char *b = readfile(p, &len); free(p);
    if (!b) return -1;
    /* a UTF-16LE file with its mark is read as such */
    if (len >= 2 && (unsigned char)b[0] == 0xFF && (unsigned char)b[1] == 0xFE) {
        jstring s = (*env)->NewString(env, (const jchar *)(b + 2), (len - 2) / 2);
        free(b); b = jstr(env, s);
    }
    char *t = b; if (!strncmp(t, "\xEF\xBB\xBF", 3)) t += 3;
    int n = 0; char *save = NULL;
    for (char *l = strtok_r(t, "\r\n", &save); l; l = strtok_r(NULL, "\r\n", &save)) {
        char w[256] = "", py[256] = ""; int c = 1;
        if (mode == 2) {
            if (sscanf(l, "%255[^\t ]%*[\t ]%d", w, &c) < 1 || !w[0]) continue;
            add_en(w, c > 0 ? c : 1, 0); n++;
        } else {
            int k = sscanf(l, "%255[^\t ]%*[\t ]%255[^\t ]%*[\t ]%d", w, py, &c);
            if (k < 1 || !w[0]) continue;
            if (k < 2 || !isalpha((unsigned char)py[0])) { if (!word_py(w, py, sizeof py)) continue; }
            int e = find_ent(w, SRC_USER);
            if (e >= 0) { if (c > ents[e].cnt) ents[e].cnt = c; }
            else add_ent(py, w, c > 0 ? c : 1, SRC_USER, 0);
            n++;
        }
    }
    free(b); save_user(); return n;
}

/* ---------- phrases natives ---------- */
static int pi_int(JNIEnv *env, jobject o, const char *f) { jclass c = (*env)->GetObjectClass(env, o); return (*env)->GetIntField(env, o, (*env)->GetFieldID(env, c, f, "I")); }
static char *pi_str(JNIEnv *env, jobject o, const char *f) { jclass c = (*env)->GetObjectClass(env, o); return jstr(env, (jstring)(*env)->GetObjectField(env, o, (*env)->GetFieldID(env, c, f, "Ljava/lang/String;"))); }
/* mode 1 edit (by the id handed out in phrase_CRC), 2 delete, 3 and 4 add; a place of 0 (none) is the setting's */
FN(jint, PlPhraseEdit)(JNIEnv *env, jobject o, jobject info, jbyte mode) {
    if (!info) return -1;
    int id = pi_int(env, info, "phrase_CRC"), g = pi_int(env, info, "group_id"), pos = pi_int(env, info, "pos");
    char *code = pi_str(env, info, "code"), *word = pi_str(env, info, "word");
    int r = -1;
    if (mode == 3 || mode == 4) {
        if (code && word && *code && *word) {
            if (g <= 0 || mode == 4) g = g > 0 ? g : default_group();
            r = add_phrase(g, pos > 0 ? pos : 0, code, word);
        }
    } else {
        for (int i = 0; i < nphr; i++) if (phr[i].id == id) {
            if (mode == 2) del_phrase(i);
            else if (code && word && *code && *word) { free(phr[i].code); free(phr[i].word); phr[i].code = xstrdup(code); phr[i].word = xstrdup(word); phr[i].pos = pos > 0 ? pos : 0; }
            r = 0; break;
        }
    }
    free(code); free(word);
    if (r >= 0) save_phrases();
    return r;
}
/* mode 1 edit name/open, 2 delete, 3 add */
FN(jint, PlPhraseGPEdit)(JNIEnv *env, jobject o, jobject info, jbyte mode) {
    if (!info) return -1;
    jclass c = (*env)->GetObjectClass(env, info);
    int id = pi_int(env, info, "group_id");
    int open = (*env)->GetBooleanField(env, info, (*env)->GetFieldID(env, c, "is_open", "Z"));
    char *name = pi_str(env, info, "word");
    int r = -1;
    if (mode == 3) { if (name && *name) r = add_group(name, open); }
    else for (int i = 0; i < npgr; i++) if (pgr[i].id == id) {
        if (mode == 2) { for (int k = nphr - 1; k >= 0; k--) if (phr[k].group == id) del_phrase(k); free(pgr[i].name); memmove(&pgr[i], &pgr[i + 1], (npgr - i - 1) * sizeof(PGroup)); npgr--; }
        else { if (name && *name) { free(pgr[i].name); pgr[i].name = xstrdup(name); } pgr[i].open = open; }
        r = 0; break;
    }
    free(name);
    if (r >= 0) save_phrases();
    return r;
}
static int phr_of_group(int g, int k) { for (int i = 0; i < nphr; i++) if ((g <= 0 || phr[i].group == g) && k-- == 0) return i; return -1; }
FN(jint, PlPhraseGetCount)(JNIEnv *env, jobject o, jint g) {
    phr_list_group = g; int n = 0;
    for (int i = 0; i < nphr; i++) if (g <= 0 || phr[i].group == g) n++;
    return n;
}
FN(jint, PlPhraseGetInfo)(JNIEnv *env, jobject o, jobject info, jint idx) {
    int i = phr_of_group(phr_list_group, idx);
    if (!info || i < 0) return -1;
    jclass c = (*env)->GetObjectClass(env, info);
    (*env)->CallVoidMethod(env, info, (*env)->GetMethodID(env, c, "set_int", "(IIII)V"), i, phr[i].id, phr[i].pos, phr[i].group);
    (*env)->CallVoidMethod(env, info, (*env)->GetMethodID(env, c, "set_str", "(Ljava/lang/String;Ljava/lang/String;)V"),
                           (*env)->NewStringUTF(env, phr[i].code), (*env)->NewStringUTF(env, phr[i].word));
    return 0;
}
FN(jint, PlPhraseGPGetCount)(JNIEnv *env, jobject o) { return npgr; }
FN(jint, PlPhraseGPGetInfo)(JNIEnv *env, jobject o, jobject info, jint idx) {
    if (!info || idx < 0 || idx >= npgr) return -1;
    int cnt = 0; for (int i = 0; i < nphr; i++) if (phr[i].group == pgr[idx].id) cnt++;
    jclass c = (*env)->GetObjectClass(env, info);
    (*env)->CallVoidMethod(env, info, (*env)->GetMethodID(env, c, "set_int", "(IIIII)V"), idx, pgr[idx].id, pgr[idx].id, cnt, pgr[idx].open);
    (*env)->CallVoidMethod(env, info, (*env)->GetMethodID(env, c, "set_str", "(Ljava/lang/String;)V"), (*env)->NewStringUTF(env, pgr[idx].name));
    return 0;
}

/* ---------- cells natives ---------- */
FN(jint, PlCellInstall)(JNIEnv *env, jobject o, jstring path) {
    char *p = jstr(env, path); char *b = readfile(p, NULL); free(p);
    if (!b || !strchr(b, '\t')) { free(b); return -1; }
    int id = load_cell_text(b, 1); free(b);
    if (id > 0) { apply_cell_enable(); save_cells(); }
    return id;
}
FN(jint, PlCellUninstall)(JNIEnv *env, jobject o, jint id) {
    int ci = cell_index(id); if (ci < 0) return -1;
    drop_cell_words(id);
    free(cells[ci].name); free(cells[ci].author); free(cells[ci].keywords); free(cells[ci].info);
    memmove(&cells[ci], &cells[ci + 1], (ncells - ci - 1) * sizeof(Cell)); ncells--;
    save_cells(); return 0;
}
FN(jint, PlCellEnable)(JNIEnv *env, jobject o, jint id, jboolean en) {
    int ci = cell_index(id); if (ci < 0) return -1;
    cells[ci].enabled = en ? 1 : 0; apply_cell_enable(); save_cells(); return 0;
}
FN(jint, PlCellCount)(JNIEnv *env, jobject o) { return ncells; }
static void fill_cell(JNIEnv *env, jobject info, int ci) {
    jclass c = (*env)->GetObjectClass(env, info);
    Cell *x = &cells[ci];
    int guid = (x->id & 0xff) | (x->enabled ? (int)0x80000000 : 0);
    (*env)->CallVoidMethod(env, info, (*env)->GetMethodID(env, c, "set_int", "(IIIIIIIIIIII)V"),
                           x->server, guid, x->ver, 0, 0, 0, x->ver, x->ver, 0, 0, 0, x->count);
    (*env)->CallVoidMethod(env, info, (*env)->GetMethodID(env, c, "set_str", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V"),
                           (*env)->NewStringUTF(env, x->name), (*env)->NewStringUTF(env, x->author), (*env)->NewStringUTF(env, x->keywords), (*env)->NewStringUTF(env, x->info));
}
FN(jint, PlCellGetinfo)(JNIEnv *env, jobject o, jobjectArray infos) {
    if (!infos) return 0;
    int n = (*env)->GetArrayLength(env, infos), k = 0;
    for (; k < n && k < ncells; k++) {
        jobject info = (*env)->GetObjectArrayElement(env, infos, k);
        if (info) fill_cell(env, info, k);
    }
    return k;
}
FN(jint, PlCellGetinfoById)(JNIEnv *env, jobject o, jobject info, jint id) {
    int ci = cell_index(id); if (ci < 0 || !info) return -1;
    fill_cell(env, info, ci); return 0;
}

/* ---------- contacts natives ---------- */
FN(jint, PlCtClean)(JNIEnv *env, jobject o) {
    clear_contacts();
    for (int i = 0; i < nctattrs; i++) free(ctattrs[i]);
    free(ctattrs); ctattrs = NULL; nctattrs = 0;
    save_contacts(); return 0;
}
FN(jint, PlCtAddAttris)(JNIEnv *env, jobject o, jobjectArray attrs) {
    if (!attrs) return 0;
    int n = (*env)->GetArrayLength(env, attrs);
    ctattrs = realloc(ctattrs, (nctattrs + n) * sizeof(char *));
    for (int i = 0; i < n; i++) ctattrs[nctattrs++] = jstr(env, (jstring)(*env)->GetObjectArrayElement(env, attrs, i));
    return nctattrs;
}
FN(jint, PlCtAddContact)(JNIEnv *env, jobject o, jstring name, jobjectArray attrs, jobjectArray values) {
    char *nm = jstr(env, name); if (!nm || !*nm) { free(nm); return -1; }
    int n = attrs ? (*env)->GetArrayLength(env, attrs) : 0, m = values ? (*env)->GetArrayLength(env, values) : 0;
    int added = 0;
    for (int i = 0; i < n || i < m; i++) {
        char *a = i < n ? jstr(env, (jstring)(*env)->GetObjectArrayElement(env, attrs, i)) : NULL;
        char *v = i < m ? jstr(env, (jstring)(*env)->GetObjectArrayElement(env, values, i)) : NULL;
        add_contact(nm, a, v); added++;
        free(a); free(v);
    }
    if (!added) add_contact(nm, "", "");
    free(nm); save_contacts(); return added;
}
FN(jint, PlCtGetCount)(JNIEnv *env, jobject o, jstring name) {
    char *nm = jstr(env, name); int n = nm ? ctcount(nm) : 0; free(nm); return n;
}
/* the attributes (ContactCache ids) first, then the values as added ("number``name") for each of the last
   PlCtGetCount matches, as WordActionDialog lists them under the name */
FN(jobjectArray, PlCtGetContact)(JNIEnv *env, jobject o, jint count) {
    if (count <= 0 || count > nctlast) count = nctlast;
    if (count <= 0) return NULL;
    jobjectArray r = (*env)->NewObjectArray(env, count * 2, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < count; i++) {
        CtItem *c = &cts[ctlast[i]];
        (*env)->SetObjectArrayElement(env, r, i, (*env)->NewStringUTF(env, c->attr));
        (*env)->SetObjectArrayElement(env, r, count + i, (*env)->NewStringUTF(env, c->value));
    }
    return r;
}

/* ---------- user words natives ---------- */
FN(jint, PlFindUsWord)(JNIEnv *env, jobject o, jstring prefix, jint type) {
    char *p = jstr(env, prefix); if (!p) p = xstrdup("");
    clear_uslist(); uslist_en = type == 20;
    if (uslist_en) { for (int i = 0; i < nenw && nuslist < 4096; i++) if (enw[i].cnt > 0 && !strncasecmp(enw[i].w, p, strlen(p))) uslist[nuslist++] = xstrdup(enw[i].w); }
    else for (int i = 0; i < nents && nuslist < 4096; i++)
        if (ents[i].src == SRC_USER && (startswith(ents[i].w, p) || startswith(ents[i].py, p))) uslist[nuslist++] = xstrdup(ents[i].w);
    free(p); return nuslist;
}
FN(jint, PlDeleteUsWord)(JNIEnv *env, jobject o, jbyteArray word, jint id, jboolean isCn) {
    if (isCn) {
        if (id < 0 || id >= nuslist || uslist_en) return -1;
        int e = find_ent(uslist[id], SRC_USER);
        if (e < 0) return -1;
        del_ent(e);
    } else {
        if (!word) return -1;
        jsize n = (*env)->GetArrayLength(env, word); char w[256]; if (n > 255) n = 255;
        (*env)->GetByteArrayRegion(env, word, 0, n, (jbyte *)w); w[n] = 0;
        int i = find_en(w); if (i < 0) return -1;
        del_en(i);
    }
    save_user(); return 0;
}
FN(jboolean, PlIsCNSysword)(JNIEnv *env, jobject o, jint id) {
    if (id < 0 || id >= nuslist || uslist_en) return JNI_FALSE;
    return find_ent(uslist[id], SRC_SYS) >= 0 ? JNI_TRUE : JNI_FALSE;
}
FN(jboolean, PlIsENSysword)(JNIEnv *env, jobject o, jbyteArray word) {
    if (!word) return JNI_FALSE;
    jsize n = (*env)->GetArrayLength(env, word); char w[256]; if (n > 255) n = 255;
    (*env)->GetByteArrayRegion(env, word, 0, n, (jbyte *)w); w[n] = 0;
    int i = find_en(w); return i >= 0 && enw[i].sys ? JNI_TRUE : JNI_FALSE;
}
/* drop the least used percent of the learned words; returns how many went */
FN(jint, PlUsWordReduce)(JNIEnv *env, jobject o, jint percent) {
    int total = 0; for (int i = 0; i < nents; i++) if (ents[i].src == SRC_USER) total++;
    int drop = total * percent / 100, gone = 0;
    for (int level = 0; gone < drop; level++) {
        for (int i = nents - 1; i >= 0 && gone < drop; i--) if (ents[i].src == SRC_USER && ents[i].cnt <= level) { del_ent(i); gone++; }
        if (level > 1 << 20) break;
    }
    save_user(); return gone;
}

/* ---------- pixels ---------- */
/* night mode: darken to 40% and pull toward a cool grey, alpha kept */
FN(void, GlSetNight)(JNIEnv *env, jobject o, jintArray px, jint len) {
    if (!px) return;
    jsize n = (*env)->GetArrayLength(env, px); if (len > n) len = n;
    jint *p = (*env)->GetIntArrayElements(env, px, NULL);
    for (int i = 0; i < len; i++) {
        unsigned v = p[i], a = v >> 24, r = (v >> 16) & 255, g = (v >> 8) & 255, b = v & 255;
        unsigned y = (r * 30 + g * 59 + b * 11) / 100;
        r = (r * 2 + y) / 8; g = (g * 2 + y) / 8; b = (b * 2 + y) / 8 + 8; if (b > 255) b = 255;
        p[i] = (jint)(a << 24 | r << 16 | g << 8 | b);
    }
    (*env)->ReleaseIntArrayElements(env, px, p, 0);
}
/* tint: the source brightness scales the given colour; alpha kept */
FN(void, GlChangeColor)(JNIEnv *env, jobject o, jintArray src, jintArray dst, jint rgb) {
    if (!src || !dst) return;
    jsize n = (*env)->GetArrayLength(env, src), m = (*env)->GetArrayLength(env, dst); if (m < n) n = m;
    jint *s = (*env)->GetIntArrayElements(env, src, NULL), *d = (*env)->GetIntArrayElements(env, dst, NULL);
    unsigned cr = (rgb >> 16) & 255, cg = (rgb >> 8) & 255, cb = rgb & 255;
    for (int i = 0; i < n; i++) {
        unsigned v = s[i], a = v >> 24, y = (((v >> 16) & 255) * 30 + ((v >> 8) & 255) * 59 + (v & 255) * 11) / 100;
        d[i] = (jint)(a << 24 | (cr * y / 255) << 16 | (cg * y / 255) << 8 | (cb * y / 255));
    }
    (*env)->ReleaseIntArrayElements(env, src, s, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, dst, d, 0);
}

/* ================= handwriting (HandWritingCore natives) =================
 * Strokes are x/y pairs, (-1,0) ends a stroke, (-1,-1) ends the input. Each stroke becomes one
 * direction letter (h across, s down, p down-left, n down-right or a dot, t up-right); the letters
 * are matched against templates "char<TAB>letters" (HWFILES[0]) by edit distance. */
typedef struct { char ch[8]; char code[32]; } Tmpl;
static Tmpl *tmpl; static int ntmpl;
static char hw_code[64]; static int hw_len;
static int hw_cand[16]; static int hw_ncand, hw_max = 10;
static int hw_cfg[7];

static char stroke_letter(int x0, int y0, int x1, int y1) {
    int dx = x1 - x0, dy = y1 - y0;
    int ax = dx < 0 ? -dx : dx, ay = dy < 0 ? -dy : dy;
    if (ax * 5 < ay * 2) return 's';           /* mostly vertical */
    if (ay * 5 < ax * 2) return 'h';           /* mostly horizontal */
    if (dy > 0) return dx < 0 ? 'p' : 'n';
    return dx > 0 ? 't' : 'p';
}
static void hw_add_points(JNIEnv *env, jshortArray pts) {
    if (!pts) return;
    jsize n = (*env)->GetArrayLength(env, pts);
    jshort *p = (*env)->GetShortArrayElements(env, pts, NULL);
    int sx = 0, sy = 0, lx = 0, ly = 0, have = 0;
    for (int i = 0; i + 1 < n; i += 2) {
        int x = p[i], y = p[i + 1];
        if (x == -1) {
            if (have && hw_len < 63) hw_code[hw_len++] = stroke_letter(sx, sy, lx, ly);
            have = 0;
            if (y == -1) break;
            continue;
        }
        if (!have) { sx = x; sy = y; have = 1; }
        lx = x; ly = y;
    }
    if (have && hw_len < 63) hw_code[hw_len++] = stroke_letter(sx, sy, lx, ly);
    hw_code[hw_len] = 0;
    (*env)->ReleaseShortArrayElements(env, pts, p, JNI_ABORT);
}
static int edit_dist(const char *a, const char *b) {
    int la = strlen(a), lb = strlen(b), d[33][33];
    if (la > 32) la = 32;
    if (lb > 32) lb = 32;
    for (int i = 0; i <= la; i++) d[i][0] = i;
    for (int j = 0; j <= lb; j++) d[0][j] = j;
    for (int i = 1; i <= la; i++) for (int j = 1; j <= lb; j++) {
        int c = d[i - 1][j - 1] + (a[i - 1] != b[j - 1]);
        if (d[i - 1][j] + 1 < c) c = d[i - 1][j] + 1;
        if (d[i][j - 1] + 1 < c) c = d[i][j - 1] + 1;
        d[i][j] = c;
    }
    return d[la][lb];
}
static void hw_recognize(void) {
    hw_ncand = 0;
    if (!hw_len) return;
    int lim = (hw_len + 1) / 2 + 1;
    /* best first: by distance, then template order */
    for (int d = 0; d <= lim && hw_ncand < hw_max; d++)
        for (int t = 0; t < ntmpl && hw_ncand < hw_max; t++)
            if (edit_dist(hw_code, tmpl[t].code) == d) hw_cand[hw_ncand++] = t;
}

#define HW(ret, name) JNIEXPORT ret JNICALL Java_com_baidu_input_HandWritingCore_##name

HW(jboolean, HWInit)(JNIEnv *env, jobject o, jobjectArray params) {
    free(tmpl); tmpl = NULL; ntmpl = 0; hw_len = 0; hw_ncand = 0;
    if (!params || (*env)->GetArrayLength(env, params) < 1) return JNI_FALSE;
    char *p = jstr(env, (jstring)(*env)->GetObjectArrayElement(env, params, 0));
    char *b = readfile(p, NULL); free(p);
    if (!b) return JNI_FALSE;
    int cap = 0; char *save = NULL;
    for (char *l = strtok_r(b, "\r\n", &save); l; l = strtok_r(NULL, "\r\n", &save)) {
        char ch[8], code[32];
        if (l[0] == '#' || sscanf(l, "%7[^\t]\t%31s", ch, code) != 2) continue;
        if (ntmpl == cap) { cap = cap ? cap * 2 : 64; tmpl = realloc(tmpl, cap * sizeof(Tmpl)); }
        strcpy(tmpl[ntmpl].ch, ch); strcpy(tmpl[ntmpl].code, code); ntmpl++;
    }
    free(b);
    return ntmpl > 0 ? JNI_TRUE : JNI_FALSE;
}
HW(void, HWClose)(JNIEnv *env, jobject o) { free(tmpl); tmpl = NULL; ntmpl = 0; hw_len = 0; hw_ncand = 0; }
HW(jint, HWSetConfig)(JNIEnv *env, jobject o, jintArray cfg) {
    if (!cfg) return -1;
    jsize n = (*env)->GetArrayLength(env, cfg);
    (*env)->GetIntArrayRegion(env, cfg, 0, n < 7 ? n : 7, hw_cfg);
    hw_max = hw_cfg[2] >= 1 && hw_cfg[2] <= 16 ? hw_cfg[2] : 10;
    return 0;
}
HW(jint, HWGetCoreVersion)(JNIEnv *env, jobject o) { return 1; }
HW(jintArray, HWGetLibsVersion)(JNIEnv *env, jobject o) {
    jint v[3] = {1, ntmpl, 0};
    jintArray a = (*env)->NewIntArray(env, 3); (*env)->SetIntArrayRegion(env, a, 0, 3, v); return a;
}
HW(jint, HWRecognizeZi)(JNIEnv *env, jobject o, jshortArray pts) { hw_len = 0; hw_add_points(env, pts); hw_recognize(); return hw_ncand; }
HW(jint, HWRecognizeAppand)(JNIEnv *env, jobject o, jshortArray pts) { hw_add_points(env, pts); hw_recognize(); return hw_ncand; }
HW(jint, HWRecognizeCommit)(JNIEnv *env, jobject o) { hw_recognize(); return hw_ncand; }
HW(jint, HWQueryCmd)(JNIEnv *env, jobject o, jint cmd, jint id) {
    if (cmd == 0x2002) { hw_len = 0; hw_code[0] = 0; hw_ncand = 0; }
    else if (cmd == 0x2003) { if (hw_len) hw_code[--hw_len] = 0; hw_recognize(); }
    else if (cmd == 0x2004) hw_recognize();
    else if (cmd == 0x2001) return hw_len;
    return hw_ncand;
}
HW(jint, HWCount)(JNIEnv *env, jobject o) { return hw_ncand; }
HW(jint, HWGetStr)(JNIEnv *env, jobject o, jobject cs, jint idx, jint max) {
    if (!cs) return 0;
    const char *v = idx >= 0 && idx < hw_ncand ? tmpl[hw_cand[idx]].ch : NULL;
    fill_cs(env, cs, v, idx, 0);
    return v ? 1 : 0;
}
HW(jstring, HWGetShow)(JNIEnv *env, jobject o, jint idx, jbyteArray prefix) {
    if (prefix && (*env)->GetArrayLength(env, prefix) > 0) { jbyte z = 0; (*env)->SetByteArrayRegion(env, prefix, 0, 1, &z); }
    return (*env)->NewStringUTF(env, idx >= 0 && idx < hw_ncand ? tmpl[hw_cand[idx]].ch : "");
}
/* commits candidate idx: {chars, 0, char codes...}; the strokes are used up */
HW(jintArray, HWQueryCommit)(JNIEnv *env, jobject o, jint idx) {
    if (idx < 0 || idx >= hw_ncand) return NULL;
    jstring s = (*env)->NewStringUTF(env, tmpl[hw_cand[idx]].ch);
    jsize n = (*env)->GetStringLength(env, s);
    jint *r = calloc(n + 2, sizeof(jint)); r[0] = n;
    const jchar *c = (*env)->GetStringChars(env, s, NULL);
    for (int i = 0; i < n; i++) r[2 + i] = c[i];
    (*env)->ReleaseStringChars(env, s, c);
    jintArray a = (*env)->NewIntArray(env, n + 2); (*env)->SetIntArrayRegion(env, a, 0, n + 2, r); free(r);
    hw_len = 0; hw_code[0] = 0; hw_ncand = 0;
    return a;
}
HW(jbyteArray, HWEncodePointByCandId)(JNIEnv *env, jobject o, jint idx) {
    char buf[80]; snprintf(buf, sizeof buf, "%s:%s", idx >= 0 && idx < hw_ncand ? tmpl[hw_cand[idx]].ch : "", hw_code);
    int n = strlen(buf); jbyteArray a = (*env)->NewByteArray(env, n); (*env)->SetByteArrayRegion(env, a, 0, n, (jbyte *)buf); return a;
}
HW(jbyteArray, HWEncodePointErr)(JNIEnv *env, jobject o) {
    int n = hw_len; jbyteArray a = (*env)->NewByteArray(env, n); (*env)->SetByteArrayRegion(env, a, 0, n, (jbyte *)hw_code); return a;
}
HW(jintArray, HWMatchInfo)(JNIEnv *env, jobject o, jint idx) {
    jint r[2] = {idx >= 0 && idx < hw_ncand ? 1 : 0, hw_len};
    jintArray a = (*env)->NewIntArray(env, 2); (*env)->SetIntArrayRegion(env, a, 0, 2, r); return a;
}
HW(jintArray, HWGetConfig)(JNIEnv *env, jobject o) {
    jintArray a = (*env)->NewIntArray(env, 7); (*env)->SetIntArrayRegion(env, a, 0, 7, hw_cfg); return a;
}
