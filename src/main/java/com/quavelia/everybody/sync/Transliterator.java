/*
 * Builds a lookup array indexed by character code, with a replacement string for each covered
 * code, and then rewrites text one char at a time through it. The private constructor fills the
 * array. init stores the single object in the public static field, which stays null until init has
 * run, so callers must run init before they reach transliterate through that field. transliterate
 * only reads the table, and it keeps the original char when the code lies past the end of the
 * array or has no entry. Entries may be empty, a space, or one or more letters, so output length
 * need not match input length.
 */
package com.quavelia.everybody.sync;

/**
 * Maps characters to lower-case Latin replacements; characters without an entry are kept as they are.
 */
public class Transliterator {
    /**
     * Null until init runs. Each later init call swaps in a freshly built object, and any old
     * reference still points at a table with identical contents.
     */
    public static Transliterator instance;
    /**
     * Sized 1274 so that the highest index written below, 0x4f9 (1273), is the last slot. Any code
     * of 1274 or more falls outside the array and is handled by the catch in transliterate. Slots
     * that are never assigned stay null, and transliterate reads null as "keep the char".
     */
    private String[] table = new String[1274];

    /**
     * Private, so the only objects built come from init. The assignments below are the only writes
     * the array ever gets, and nothing changes it after construction.
     */
    private Transliterator() {
        // Codes 0x00 through 0x1f all map to the empty string, so transliterate appends nothing
        // for them and they disappear from the result.
        table[0x0] = "";
        table[0x1] = "";
        table[0x2] = "";
        table[0x3] = "";
        table[0x4] = "";
        table[0x5] = "";
        table[0x6] = "";
        table[0x7] = "";
        table[0x8] = "";
        table[0x9] = "";
        table[0xa] = "";
        table[0xb] = "";
        table[0xc] = "";
        table[0xd] = "";
        table[0xe] = "";
        table[0xf] = "";
        table[0x10] = "";
        table[0x11] = "";
        table[0x12] = "";
        table[0x13] = "";
        table[0x14] = "";
        table[0x15] = "";
        table[0x16] = "";
        table[0x17] = "";
        table[0x18] = "";
        table[0x19] = "";
        table[0x1a] = "";
        table[0x1b] = "";
        table[0x1c] = "";
        table[0x1d] = "";
        table[0x1e] = "";
        table[0x1f] = "";
        // 0x20 is skipped, so its slot stays null and that char passes through unchanged. The
        // codes around it map either to nothing or to a single space.
        table[0x21] = "";
        table[0x22] = "";
        // A single-space entry still yields one output char, unlike an empty entry. A run of such
        // codes therefore becomes a run of spaces, because nothing here merges repeated spaces.
        table[0x23] = " ";
        table[0x24] = "";
        table[0x25] = "";
        table[0x26] = " ";
        table[0x27] = "";
        table[0x28] = " ";
        table[0x29] = " ";
        table[0x2a] = "";
        table[0x2b] = " ";
        table[0x2c] = " ";
        table[0x2d] = " ";
        table[0x2e] = " ";
        table[0x2f] = " ";
        // 0x30 through 0x39 have no entry just above this line, so they are copied as they are.
        table[0x3a] = " ";
        table[0x3b] = " ";
        table[0x3c] = " ";
        table[0x3d] = " ";
        table[0x3e] = " ";
        table[0x3f] = "";
        // 0x40 is the only code below 0x41 that maps to a letter rather than to nothing or a
        // space.
        table[0x40] = "a";
        // Codes 0x41 through 0x5a are left unset, so they keep their original form. transliterate
        // does no case change of its own, so those codes appear in the output exactly as given.
        table[0x5b] = " ";
        table[0x5c] = " ";
        table[0x5d] = " ";
        table[0x5e] = "";
        table[0x5f] = " ";
        table[0x60] = "";
        // Likewise 0x61 through 0x7a have no entry and are copied unchanged.
        table[0x7b] = " ";
        table[0x7c] = " ";
        table[0x7d] = " ";
        table[0x7e] = " ";
        table[0x7f] = "";
        // 0x7f through 0xa1 form one unbroken run of empty entries, and all of them are removed
        // from the output.
        table[0x80] = "";
        table[0x81] = "";
        table[0x82] = "";
        table[0x83] = "";
        table[0x84] = "";
        table[0x85] = "";
        table[0x86] = "";
        table[0x87] = "";
        table[0x88] = "";
        table[0x89] = "";
        table[0x8a] = "";
        table[0x8b] = "";
        table[0x8c] = "";
        table[0x8d] = "";
        table[0x8e] = "";
        table[0x8f] = "";
        table[0x90] = "";
        table[0x91] = "";
        table[0x92] = "";
        table[0x93] = "";
        table[0x94] = "";
        table[0x95] = "";
        table[0x96] = "";
        table[0x97] = "";
        table[0x98] = "";
        table[0x99] = "";
        table[0x9a] = "";
        table[0x9b] = "";
        table[0x9c] = "";
        table[0x9d] = "";
        table[0x9e] = "";
        table[0x9f] = "";
        table[0xa0] = "";
        table[0xa1] = "";
        // From here some codes map to a letter or digit, for example 0xb2 gives "2", while their
        // neighbours give nothing or a space.
        table[0xa2] = "c";
        table[0xa3] = "";
        table[0xa4] = "";
        table[0xa5] = "y";
        table[0xa6] = " ";
        table[0xa7] = " ";
        table[0xa8] = "";
        table[0xa9] = "c";
        table[0xaa] = "a";
        table[0xab] = " ";
        table[0xac] = " ";
        // 0xad, just above, is not assigned, so it survives unchanged even though every code near
        // it is replaced.
        table[0xae] = "r";
        table[0xaf] = " ";
        table[0xb0] = " ";
        table[0xb1] = "";
        table[0xb2] = "2";
        table[0xb3] = "3";
        table[0xb4] = "";
        table[0xb5] = "u";
        table[0xb6] = " ";
        table[0xb7] = " ";
        table[0xb8] = "";
        table[0xb9] = "1";
        table[0xba] = " ";
        table[0xbb] = " ";
        table[0xbc] = "";
        table[0xbd] = "";
        table[0xbe] = "";
        table[0xbf] = "";
        // From 0xc0 the mapping is mostly to letters, and many codes share one result: 0xc0
        // through 0xc5 all give "a". Because the mapping is many-to-one, the original char cannot
        // be recovered from the output.
        table[0xc0] = "a";
        table[0xc1] = "a";
        table[0xc2] = "a";
        table[0xc3] = "a";
        table[0xc4] = "a";
        table[0xc5] = "a";
        // Some entries are two letters, so output can be longer than input: text made of a single
        // char with code 0xc6 becomes "ae", of length 2.
        table[0xc6] = "ae";
        table[0xc7] = "c";
        table[0xc8] = "e";
        table[0xc9] = "e";
        table[0xca] = "e";
        table[0xcb] = "e";
        table[0xcc] = "i";
        table[0xcd] = "i";
        table[0xce] = "i";
        table[0xcf] = "i";
        table[0xd0] = "dj";
        table[0xd1] = "n";
        table[0xd2] = "o";
        table[0xd3] = "o";
        table[0xd4] = "o";
        table[0xd5] = "o";
        table[0xd6] = "o";
        // 0xd7 gives "x" while its counterpart 0xf7 below gives a space. This is one of the places
        // where the 0xc0–0xdf and 0xe0–0xff blocks differ; 0xdf gives "ss" but 0xff gives "y".
        table[0xd7] = "x";
        table[0xd8] = "o";
        table[0xd9] = "u";
        table[0xda] = "u";
        table[0xdb] = "u";
        table[0xdc] = "u";
        table[0xdd] = "y";
        // 0xde, just above, is skipped, and 0xfe further down is skipped too, so both stay as they
        // are.
        table[0xdf] = "ss";
        table[0xe0] = "a";
        table[0xe1] = "a";
        table[0xe2] = "a";
        table[0xe3] = "a";
        table[0xe4] = "a";
        table[0xe5] = "a";
        table[0xe6] = "ae";
        table[0xe7] = "c";
        table[0xe8] = "e";
        table[0xe9] = "e";
        table[0xea] = "e";
        table[0xeb] = "e";
        table[0xec] = "i";
        table[0xed] = "i";
        table[0xee] = "i";
        table[0xef] = "i";
        table[0xf0] = "dj";
        table[0xf1] = "n";
        table[0xf2] = "o";
        table[0xf3] = "o";
        table[0xf4] = "o";
        table[0xf5] = "o";
        table[0xf6] = "o";
        table[0xf7] = " ";
        table[0xf8] = "o";
        table[0xf9] = "u";
        table[0xfa] = "u";
        table[0xfb] = "u";
        table[0xfc] = "u";
        table[0xfd] = "y";
        table[0xff] = "y";
        // From 0x100 onward, adjacent pairs usually share a result, for example 0x100 and 0x101
        // both give "a", and 0x110 and 0x111 both give "dj".
        table[0x100] = "a";
        table[0x101] = "a";
        table[0x102] = "a";
        table[0x103] = "a";
        table[0x104] = "a";
        table[0x105] = "a";
        table[0x106] = "c";
        table[0x107] = "c";
        table[0x108] = "c";
        table[0x109] = "c";
        table[0x10a] = "c";
        table[0x10b] = "c";
        table[0x10c] = "c";
        table[0x10d] = "c";
        table[0x10e] = "d";
        table[0x10f] = "d";
        table[0x110] = "dj";
        table[0x111] = "dj";
        table[0x112] = "e";
        table[0x113] = "e";
        table[0x114] = "e";
        table[0x115] = "e";
        table[0x116] = "e";
        table[0x117] = "e";
        table[0x118] = "e";
        table[0x119] = "e";
        table[0x11a] = "e";
        table[0x11b] = "e";
        table[0x11c] = "g";
        table[0x11d] = "g";
        table[0x11e] = "g";
        table[0x11f] = "g";
        table[0x120] = "g";
        table[0x121] = "g";
        table[0x122] = "g";
        table[0x123] = "g";
        table[0x124] = "h";
        table[0x125] = "h";
        table[0x126] = "h";
        table[0x127] = "h";
        table[0x128] = "i";
        table[0x129] = "i";
        table[0x12a] = "i";
        table[0x12b] = "i";
        table[0x12c] = "i";
        table[0x12d] = "i";
        table[0x12e] = "i";
        table[0x12f] = "i";
        table[0x130] = "i";
        table[0x131] = "i";
        table[0x132] = "ij";
        table[0x133] = "ij";
        table[0x134] = "j";
        table[0x135] = "j";
        table[0x136] = "k";
        table[0x137] = "k";
        table[0x138] = "k";
        table[0x139] = "l";
        table[0x13a] = "l";
        table[0x13b] = "l";
        table[0x13c] = "l";
        table[0x13d] = "l";
        table[0x13e] = "l";
        table[0x13f] = "l";
        table[0x140] = "l";
        table[0x141] = "l";
        table[0x142] = "l";
        table[0x143] = "n";
        table[0x144] = "n";
        table[0x145] = "n";
        table[0x146] = "n";
        table[0x147] = "n";
        table[0x148] = "n";
        table[0x149] = "n";
        table[0x14a] = "n";
        table[0x14b] = "n";
        table[0x14c] = "o";
        table[0x14d] = "o";
        table[0x14e] = "o";
        table[0x14f] = "o";
        table[0x150] = "o";
        table[0x151] = "o";
        table[0x152] = "oe";
        table[0x153] = "oe";
        table[0x154] = "r";
        table[0x155] = "r";
        table[0x156] = "r";
        table[0x157] = "r";
        table[0x158] = "r";
        table[0x159] = "r";
        table[0x15a] = "s";
        table[0x15b] = "s";
        table[0x15c] = "s";
        table[0x15d] = "s";
        table[0x15e] = "s";
        table[0x15f] = "s";
        table[0x160] = "s";
        table[0x161] = "s";
        table[0x162] = "t";
        table[0x163] = "t";
        table[0x164] = "t";
        table[0x165] = "t";
        table[0x166] = "t";
        table[0x167] = "t";
        table[0x168] = "u";
        table[0x169] = "u";
        table[0x16a] = "u";
        table[0x16b] = "u";
        table[0x16c] = "u";
        table[0x16d] = "u";
        table[0x16e] = "u";
        table[0x16f] = "u";
        table[0x170] = "u";
        table[0x171] = "u";
        table[0x172] = "u";
        table[0x173] = "u";
        table[0x174] = "w";
        table[0x175] = "w";
        table[0x176] = "y";
        table[0x177] = "y";
        table[0x178] = "y";
        table[0x179] = "z";
        table[0x17a] = "z";
        table[0x17b] = "z";
        table[0x17c] = "z";
        table[0x17d] = "z";
        table[0x17e] = "z";
        // 0x17f is removed entirely, while every code from 0x100 to 0x17e maps to a letter.
        table[0x17f] = "";
        table[0x180] = "b";
        table[0x181] = "b";
        table[0x182] = "b";
        table[0x183] = "b";
        table[0x184] = "b";
        table[0x185] = "b";
        table[0x186] = "o";
        table[0x187] = "c";
        table[0x188] = "c";
        table[0x189] = "d";
        table[0x18a] = "d";
        table[0x18b] = "d";
        table[0x18c] = "d";
        table[0x18d] = "";
        table[0x18e] = "e";
        table[0x18f] = "e";
        table[0x190] = "e";
        table[0x191] = "f";
        table[0x192] = "f";
        table[0x193] = "g";
        table[0x194] = "h";
        table[0x195] = "h";
        table[0x196] = "i";
        table[0x197] = "i";
        table[0x198] = "k";
        table[0x199] = "k";
        table[0x19a] = "l";
        table[0x19b] = "l";
        table[0x19c] = "n";
        table[0x19d] = "n";
        table[0x19e] = "n";
        table[0x19f] = "o";
        table[0x1a0] = "o";
        table[0x1a1] = "o";
        table[0x1a2] = "q";
        table[0x1a3] = "q";
        table[0x1a4] = "p";
        table[0x1a5] = "p";
        table[0x1a6] = "r";
        table[0x1a7] = "s";
        table[0x1a8] = "s";
        table[0x1a9] = "s";
        table[0x1aa] = "t";
        table[0x1ab] = "t";
        table[0x1ac] = "t";
        table[0x1ad] = "t";
        table[0x1ae] = "t";
        table[0x1af] = "u";
        table[0x1b0] = "u";
        // 0x1b1, just above, is skipped, and so are 0x1bc through 0x1bf; those codes pass through
        // untouched.
        table[0x1b2] = "v";
        table[0x1b3] = "y";
        table[0x1b4] = "y";
        table[0x1b5] = "z";
        table[0x1b6] = "z";
        table[0x1b7] = "z";
        table[0x1b8] = "z";
        table[0x1b9] = "z";
        table[0x1ba] = "z";
        table[0x1bb] = "z";
        // 0x1c0 to 0x1c3 map to nothing. Then 0x1c4 to 0x1cc come in threes that each collapse to
        // one two-letter result, for example 0x1c4, 0x1c5 and 0x1c6 all give "dz".
        table[0x1c0] = "";
        table[0x1c1] = "";
        table[0x1c2] = "";
        table[0x1c3] = "";
        table[0x1c4] = "dz";
        table[0x1c5] = "dz";
        table[0x1c6] = "dz";
        table[0x1c7] = "lj";
        table[0x1c8] = "lj";
        table[0x1c9] = "lj";
        table[0x1ca] = "nj";
        table[0x1cb] = "nj";
        table[0x1cc] = "nj";
        table[0x1cd] = "a";
        table[0x1ce] = "a";
        table[0x1cf] = "i";
        table[0x1d0] = "i";
        table[0x1d1] = "o";
        table[0x1d2] = "o";
        table[0x1d3] = "u";
        table[0x1d4] = "u";
        table[0x1d5] = "u";
        table[0x1d6] = "u";
        table[0x1d7] = "u";
        table[0x1d8] = "u";
        table[0x1d9] = "u";
        table[0x1da] = "u";
        table[0x1db] = "u";
        table[0x1dc] = "u";
        // 0x1dd, just above, is skipped, as are 0x1f6, 0x1f7, 0x21c, 0x21d, 0x222 and 0x223
        // further down. Every such gap keeps its char.
        table[0x1de] = "a";
        table[0x1df] = "a";
        table[0x1e0] = "a";
        table[0x1e1] = "a";
        table[0x1e2] = "ae";
        table[0x1e3] = "ae";
        table[0x1e4] = "g";
        table[0x1e5] = "g";
        table[0x1e6] = "g";
        table[0x1e7] = "g";
        table[0x1e8] = "k";
        table[0x1e9] = "k";
        table[0x1ea] = "o";
        table[0x1eb] = "o";
        table[0x1ec] = "o";
        table[0x1ed] = "o";
        table[0x1ee] = "dz";
        table[0x1ef] = "dz";
        table[0x1f0] = "j";
        table[0x1f1] = "dz";
        table[0x1f2] = "dz";
        table[0x1f3] = "dz";
        table[0x1f4] = "g";
        table[0x1f5] = "g";
        table[0x1f8] = "n";
        table[0x1f9] = "n";
        table[0x1fa] = "a";
        table[0x1fb] = "a";
        table[0x1fc] = "ae";
        table[0x1fd] = "ae";
        table[0x1fe] = "o";
        table[0x1ff] = "o";
        table[0x200] = "a";
        table[0x201] = "a";
        table[0x202] = "a";
        table[0x203] = "a";
        table[0x204] = "e";
        table[0x205] = "e";
        table[0x206] = "e";
        table[0x207] = "e";
        table[0x208] = "i";
        table[0x209] = "i";
        table[0x20a] = "i";
        table[0x20b] = "i";
        table[0x20c] = "o";
        table[0x20d] = "o";
        table[0x20e] = "o";
        table[0x20f] = "o";
        table[0x210] = "r";
        table[0x211] = "r";
        table[0x212] = "r";
        table[0x213] = "r";
        table[0x214] = "u";
        table[0x215] = "u";
        table[0x216] = "u";
        table[0x217] = "u";
        table[0x218] = "s";
        table[0x219] = "s";
        table[0x21a] = "t";
        table[0x21b] = "t";
        table[0x21e] = "h";
        table[0x21f] = "h";
        table[0x220] = "n";
        table[0x221] = "d";
        table[0x224] = "z";
        table[0x225] = "z";
        table[0x226] = "a";
        table[0x227] = "a";
        table[0x228] = "e";
        table[0x229] = "e";
        table[0x22a] = "o";
        table[0x22b] = "o";
        table[0x22c] = "o";
        table[0x22d] = "o";
        table[0x22e] = "o";
        table[0x22f] = "o";
        table[0x230] = "o";
        table[0x231] = "o";
        table[0x232] = "y";
        table[0x233] = "y";
        table[0x234] = "l";
        table[0x235] = "n";
        table[0x236] = "t";
        table[0x237] = "j";
        table[0x23a] = "a";
        table[0x23b] = "c";
        table[0x23c] = "c";
        table[0x23d] = "l";
        table[0x23e] = "t";
        table[0x23f] = "s";
        table[0x240] = "z";
        table[0x243] = "b";
        table[0x244] = "u";
        table[0x246] = "e";
        table[0x247] = "e";
        table[0x248] = "j";
        table[0x249] = "j";
        table[0x24a] = "q";
        table[0x24b] = "q";
        table[0x24c] = "r";
        table[0x24d] = "r";
        table[0x24e] = "y";
        table[0x24f] = "y";
        // From 0x250 the entries are sparse. Only some codes get a letter, and the other codes up
        // to 0x2bb stay null and are copied.
        table[0x250] = "a";
        table[0x251] = "a";
        table[0x253] = "b";
        table[0x254] = "o";
        table[0x255] = "c";
        table[0x256] = "d";
        table[0x257] = "d";
        table[0x25f] = "j";
        table[0x260] = "g";
        table[0x261] = "g";
        table[0x262] = "g";
        table[0x263] = "y";
        table[0x264] = "y";
        table[0x268] = "i";
        table[0x26b] = "l";
        table[0x26c] = "l";
        table[0x26d] = "l";
        table[0x271] = "m";
        table[0x272] = "n";
        table[0x273] = "n";
        table[0x274] = "n";
        table[0x275] = "o";
        table[0x27c] = "r";
        table[0x27d] = "r";
        table[0x27e] = "r";
        table[0x282] = "s";
        table[0x284] = "j";
        table[0x288] = "t";
        table[0x289] = "u";
        table[0x28b] = "v";
        table[0x28f] = "y";
        table[0x290] = "z";
        table[0x291] = "z";
        table[0x29d] = "j";
        table[0x2a0] = "q";
        // 0x2bc through 0x2ff map to nothing or to one space, mixed code by code, so each code's
        // result has to be read from its own line.
        table[0x2bc] = "";
        table[0x2bd] = "";
        table[0x2be] = "";
        table[0x2bf] = "";
        table[0x2c0] = "";
        table[0x2c1] = "";
        table[0x2c2] = " ";
        table[0x2c3] = " ";
        table[0x2c4] = "";
        table[0x2c5] = "";
        table[0x2c6] = "";
        table[0x2c7] = "";
        table[0x2c8] = "";
        table[0x2c9] = " ";
        table[0x2ca] = "";
        table[0x2cb] = "";
        table[0x2cc] = "";
        table[0x2cd] = " ";
        table[0x2ce] = "";
        table[0x2cf] = "";
        table[0x2d0] = "";
        table[0x2d1] = "";
        table[0x2d2] = "";
        table[0x2d3] = "";
        table[0x2d4] = "";
        table[0x2d5] = "";
        table[0x2d6] = "";
        table[0x2d7] = " ";
        table[0x2d8] = "";
        table[0x2d9] = "";
        table[0x2da] = " ";
        table[0x2db] = "";
        table[0x2dc] = " ";
        table[0x2dd] = "";
        table[0x2de] = "";
        table[0x2df] = "";
        table[0x2e0] = "";
        table[0x2e1] = "";
        table[0x2e2] = "";
        table[0x2e3] = "";
        table[0x2e4] = "";
        table[0x2e5] = "";
        table[0x2e6] = "";
        table[0x2e7] = "";
        table[0x2e8] = "";
        table[0x2e9] = "";
        table[0x2ea] = "";
        table[0x2eb] = "";
        table[0x2ec] = "";
        table[0x2ed] = "";
        table[0x2ee] = "";
        table[0x2ef] = "";
        table[0x2f0] = "";
        table[0x2f1] = "";
        table[0x2f2] = "";
        table[0x2f3] = "";
        table[0x2f4] = "";
        table[0x2f5] = "";
        table[0x2f6] = "";
        table[0x2f7] = " ";
        table[0x2f8] = "";
        table[0x2f9] = "";
        table[0x2fa] = "";
        table[0x2fb] = "";
        table[0x2fc] = "";
        table[0x2fd] = " ";
        table[0x2fe] = " ";
        table[0x2ff] = " ";
        // 0x300 through 0x379 form one unbroken run of empty entries, and each of these codes is
        // dropped on its own. For example, 0x65 followed by 0x301 becomes just an unchanged 0x65.
        table[0x300] = "";
        table[0x301] = "";
        table[0x302] = "";
        table[0x303] = "";
        table[0x304] = "";
        table[0x305] = "";
        table[0x306] = "";
        table[0x307] = "";
        table[0x308] = "";
        table[0x309] = "";
        table[0x30a] = "";
        table[0x30b] = "";
        table[0x30c] = "";
        table[0x30d] = "";
        table[0x30e] = "";
        table[0x30f] = "";
        table[0x310] = "";
        table[0x311] = "";
        table[0x312] = "";
        table[0x313] = "";
        table[0x314] = "";
        table[0x315] = "";
        table[0x316] = "";
        table[0x317] = "";
        table[0x318] = "";
        table[0x319] = "";
        table[0x31a] = "";
        table[0x31b] = "";
        table[0x31c] = "";
        table[0x31d] = "";
        table[0x31e] = "";
        table[0x31f] = "";
        table[0x320] = "";
        table[0x321] = "";
        table[0x322] = "";
        table[0x323] = "";
        table[0x324] = "";
        table[0x325] = "";
        table[0x326] = "";
        table[0x327] = "";
        table[0x328] = "";
        table[0x329] = "";
        table[0x32a] = "";
        table[0x32b] = "";
        table[0x32c] = "";
        table[0x32d] = "";
        table[0x32e] = "";
        table[0x32f] = "";
        table[0x330] = "";
        table[0x331] = "";
        table[0x332] = "";
        table[0x333] = "";
        table[0x334] = "";
        table[0x335] = "";
        table[0x336] = "";
        table[0x337] = "";
        table[0x338] = "";
        table[0x339] = "";
        table[0x33a] = "";
        table[0x33b] = "";
        table[0x33c] = "";
        table[0x33d] = "";
        table[0x33e] = "";
        table[0x33f] = "";
        table[0x340] = "";
        table[0x341] = "";
        table[0x342] = "";
        table[0x343] = "";
        table[0x344] = "";
        table[0x345] = "";
        table[0x346] = "";
        table[0x347] = "";
        table[0x348] = "";
        table[0x349] = "";
        table[0x34a] = "";
        table[0x34b] = "";
        table[0x34c] = "";
        table[0x34d] = "";
        table[0x34e] = "";
        table[0x34f] = "";
        table[0x350] = "";
        table[0x351] = "";
        table[0x352] = "";
        table[0x353] = "";
        table[0x354] = "";
        table[0x355] = "";
        table[0x356] = "";
        table[0x357] = "";
        table[0x358] = "";
        table[0x359] = "";
        table[0x35a] = "";
        table[0x35b] = "";
        table[0x35c] = "";
        table[0x35d] = "";
        table[0x35e] = "";
        table[0x35f] = "";
        table[0x360] = "";
        table[0x361] = "";
        table[0x362] = "";
        table[0x363] = "";
        table[0x364] = "";
        table[0x365] = "";
        table[0x366] = "";
        table[0x367] = "";
        table[0x368] = "";
        table[0x369] = "";
        table[0x36a] = "";
        table[0x36b] = "";
        table[0x36c] = "";
        table[0x36d] = "";
        table[0x36e] = "";
        table[0x36f] = "";
        table[0x370] = "";
        table[0x371] = "";
        table[0x372] = "";
        table[0x373] = "";
        table[0x374] = "";
        table[0x375] = "";
        table[0x376] = "";
        table[0x377] = "";
        table[0x378] = "";
        table[0x379] = "";
        // 0x37a is the only code between 0x300 and 0x385 that yields a letter.
        table[0x37a] = "i";
        table[0x37b] = "";
        table[0x37c] = "";
        table[0x37d] = "";
        table[0x37e] = "";
        table[0x37f] = "";
        table[0x380] = "";
        table[0x381] = "";
        table[0x382] = "";
        table[0x383] = "";
        table[0x384] = "";
        table[0x385] = "";
        table[0x386] = "a";
        table[0x387] = "";
        table[0x388] = "e";
        table[0x389] = "e";
        table[0x38a] = "i";
        // 0x38b, just before this line, has no entry, and neither has 0x38d after it, so both pass
        // through.
        table[0x38c] = "o";
        table[0x38e] = "y";
        table[0x38f] = "o";
        table[0x390] = "i";
        table[0x391] = "a";
        table[0x392] = "b";
        table[0x393] = "g";
        table[0x394] = "d";
        table[0x395] = "e";
        table[0x396] = "z";
        table[0x397] = "e";
        // 0x398 and 0x3b8 below both give "th". The same 0x20-apart pairing holds through 0x3a9
        // and 0x3c9, except for 0x3a2, which is unset while 0x3c2 gives "s".
        table[0x398] = "th";
        table[0x399] = "i";
        table[0x39a] = "k";
        table[0x39b] = "l";
        table[0x39c] = "m";
        table[0x39d] = "n";
        table[0x39e] = "x";
        table[0x39f] = "o";
        table[0x3a0] = "p";
        table[0x3a1] = "r";
        table[0x3a3] = "s";
        table[0x3a4] = "t";
        table[0x3a5] = "y";
        table[0x3a6] = "ph";
        table[0x3a7] = "ch";
        table[0x3a8] = "ps";
        table[0x3a9] = "o";
        table[0x3aa] = "i";
        table[0x3ab] = "y";
        table[0x3ac] = "a";
        table[0x3ad] = "e";
        table[0x3ae] = "e";
        table[0x3af] = "i";
        table[0x3b0] = "y";
        table[0x3b1] = "a";
        table[0x3b2] = "b";
        table[0x3b3] = "g";
        table[0x3b4] = "d";
        table[0x3b5] = "e";
        table[0x3b6] = "z";
        table[0x3b7] = "e";
        table[0x3b8] = "th";
        table[0x3b9] = "i";
        table[0x3ba] = "k";
        table[0x3bb] = "l";
        table[0x3bc] = "m";
        table[0x3bd] = "n";
        table[0x3be] = "x";
        table[0x3bf] = "o";
        table[0x3c0] = "p";
        table[0x3c1] = "r";
        table[0x3c2] = "s";
        table[0x3c3] = "s";
        table[0x3c4] = "t";
        table[0x3c5] = "y";
        table[0x3c6] = "ph";
        table[0x3c7] = "ch";
        table[0x3c8] = "ps";
        table[0x3c9] = "o";
        table[0x3ca] = "i";
        table[0x3cb] = "y";
        table[0x3cc] = "o";
        table[0x3cd] = "y";
        table[0x3ce] = "o";
        table[0x3cf] = "k";
        table[0x3d0] = "b";
        table[0x3d1] = "th";
        table[0x3d2] = "y";
        table[0x3d3] = "y";
        table[0x3d4] = "y";
        table[0x3d5] = "ph";
        table[0x3d6] = "p";
        // 0x3d7 through 0x3ef, just above, have no entry and stay unchanged.
        table[0x3f0] = "k";
        table[0x3f1] = "r";
        table[0x3f2] = "s";
        table[0x3f3] = "j";
        table[0x3f4] = "th";
        table[0x3f5] = "e";
        table[0x3f6] = "e";
        table[0x3f7] = "s";
        table[0x3f8] = "s";
        table[0x3f9] = "s";
        table[0x3fa] = "s";
        table[0x3fb] = "s";
        // 0x400 through 0x45f are fully assigned. 0x410–0x42f and 0x430–0x44f give the same
        // results position for position, and so do 0x400–0x40f and 0x450–0x45f.
        table[0x400] = "e";
        table[0x401] = "e";
        table[0x402] = "dj";
        table[0x403] = "g";
        table[0x404] = "e";
        table[0x405] = "z";
        table[0x406] = "i";
        table[0x407] = "i";
        table[0x408] = "j";
        table[0x409] = "lj";
        table[0x40a] = "nj";
        table[0x40b] = "c";
        table[0x40c] = "k";
        table[0x40d] = "i";
        table[0x40e] = "u";
        table[0x40f] = "dz";
        table[0x410] = "a";
        table[0x411] = "b";
        table[0x412] = "v";
        table[0x413] = "g";
        table[0x414] = "d";
        table[0x415] = "e";
        table[0x416] = "z";
        table[0x417] = "z";
        table[0x418] = "i";
        table[0x419] = "j";
        table[0x41a] = "k";
        table[0x41b] = "l";
        table[0x41c] = "m";
        table[0x41d] = "n";
        table[0x41e] = "o";
        table[0x41f] = "p";
        table[0x420] = "r";
        table[0x421] = "s";
        table[0x422] = "t";
        table[0x423] = "u";
        table[0x424] = "f";
        table[0x425] = "h";
        table[0x426] = "c";
        table[0x427] = "c";
        table[0x428] = "s";
        table[0x429] = "s";
        // 0x42a and 0x42c, like 0x44a and 0x44c below, map to nothing, so they vanish from the
        // output.
        table[0x42a] = "";
        table[0x42b] = "y";
        table[0x42c] = "";
        table[0x42d] = "e";
        table[0x42e] = "u";
        table[0x42f] = "a";
        table[0x430] = "a";
        table[0x431] = "b";
        table[0x432] = "v";
        table[0x433] = "g";
        table[0x434] = "d";
        table[0x435] = "e";
        table[0x436] = "z";
        table[0x437] = "z";
        table[0x438] = "i";
        table[0x439] = "j";
        table[0x43a] = "k";
        table[0x43b] = "l";
        table[0x43c] = "m";
        table[0x43d] = "n";
        table[0x43e] = "o";
        table[0x43f] = "p";
        table[0x440] = "r";
        table[0x441] = "s";
        table[0x442] = "t";
        table[0x443] = "u";
        table[0x444] = "f";
        table[0x445] = "h";
        table[0x446] = "c";
        table[0x447] = "c";
        table[0x448] = "s";
        table[0x449] = "s";
        table[0x44a] = "";
        table[0x44b] = "y";
        table[0x44c] = "";
        table[0x44d] = "e";
        table[0x44e] = "u";
        table[0x44f] = "a";
        table[0x450] = "e";
        table[0x451] = "e";
        table[0x452] = "dj";
        table[0x453] = "g";
        table[0x454] = "e";
        table[0x455] = "z";
        table[0x456] = "i";
        table[0x457] = "i";
        table[0x458] = "j";
        table[0x459] = "lj";
        table[0x45a] = "nj";
        table[0x45b] = "c";
        table[0x45c] = "k";
        table[0x45d] = "i";
        table[0x45e] = "u";
        table[0x45f] = "dz";
        // Above 0x45f, coverage is sparse: 0x460–0x475 and other stretches are unset, so only the
        // listed codes are replaced.
        table[0x476] = "v";
        table[0x477] = "v";
        table[0x490] = "g";
        table[0x491] = "g";
        table[0x492] = "g";
        table[0x493] = "g";
        table[0x494] = "g";
        table[0x495] = "g";
        table[0x498] = "z";
        table[0x499] = "z";
        table[0x49a] = "k";
        table[0x49b] = "k";
        table[0x4c1] = "z";
        table[0x4c2] = "z";
        table[0x4d0] = "a";
        table[0x4d1] = "a";
        table[0x4d2] = "a";
        table[0x4d3] = "a";
        table[0x4d4] = "ae";
        table[0x4d5] = "ae";
        table[0x4d6] = "e";
        table[0x4d7] = "e";
        table[0x4d8] = "e";
        table[0x4d9] = "e";
        table[0x4da] = "e";
        table[0x4db] = "e";
        table[0x4dc] = "z";
        table[0x4dd] = "z";
        table[0x4de] = "z";
        table[0x4df] = "z";
        table[0x4e2] = "i";
        table[0x4e3] = "i";
        table[0x4e4] = "i";
        table[0x4e5] = "i";
        table[0x4e6] = "o";
        table[0x4e7] = "o";
        table[0x4e8] = "o";
        table[0x4e9] = "o";
        table[0x4ea] = "o";
        table[0x4eb] = "o";
        table[0x4ec] = "e";
        table[0x4ed] = "e";
        table[0x4ee] = "u";
        table[0x4ef] = "u";
        table[0x4f0] = "u";
        table[0x4f1] = "u";
        table[0x4f2] = "u";
        table[0x4f3] = "u";
        table[0x4f4] = "c";
        table[0x4f5] = "c";
        table[0x4f8] = "y";
        // 0x4f9 is the highest index assigned and equals table.length - 1. An assignment to a
        // higher code here would throw ArrayIndexOutOfBoundsException inside this constructor
        // unless the array size in the field grew with it.
        table[0x4f9] = "y";
    }

    /**
     * Builds a new object and replaces any earlier one. The whole table is refilled on every call,
     * so a single call before first use is enough.
     */
    public static void init() {
        instance = new Transliterator();
    }

    /**
     * Walks the chars in order and appends, for each one, its replacement or the char itself to a
     * growing result. It works on UTF-16 char units, not code points: each half of a surrogate
     * pair is far above 1273, so both halves are copied and the pair stays intact. For example,
     * codes 0x41, 0xc6, 0x301 give 0x41 unchanged, then "ae", then nothing, so three chars in give
     * three out.
     */
    public String transliterate(CharSequence text) {
        // Null input gives the empty string rather than an exception. An empty sequence reaches
        // the loop, runs it zero times and also returns the empty string.
        if (text == null)
            return "";
        // Each += below creates a new String holding the text so far plus the latest piece.
        String result = "";
        // Each index is handled on its own, and no lookup looks at neighbouring chars, so a char's
        // result never depends on what surrounds it.
        for (int i = 0; i < text.length(); i++) {
            String low;
            // A char value is never negative, so the lookup can only fail on a code of 1274 or
            // more. The catch turns that case into a pass-through instead of letting
            // ArrayIndexOutOfBoundsException escape. For example, code 0x500 lies past the end and
            // is copied as is.
            try
            {
                // The cast widens the char to its code, from 0 to 65535, which is used directly as
                // the array index.
                low=table[(int) text.charAt(i)];
            }
            catch (Exception e)
            {
                // character lies beyond the table: keep it unchanged
                low = String.valueOf(text.charAt(i));
            }
            // A null slot means the code lies inside the array but was never assigned, as with
            // 0x20 or 0x41, and it is kept just like an out-of-range code. An empty-string slot is
            // not null, so it still removes the char.
            if (low == null)
                low = String.valueOf(text.charAt(i));
            // Appends the replacement, which may be empty, a single char or several chars.
            result += low;
        }
        // Never null: the result is either the empty string or the joined pieces, in input order.
        return result;
    }
}
