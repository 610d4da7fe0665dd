/*
 * Declares the shared message ids as string constants, each equal to its own name, plus a total
 * count. The ids serve as lookup keys for the message helpers in this package.
 */
package kd.bos.base.utils.msg;

/**
 * @Description: Set of message constants
 */
public interface IBaseMessage {

	/**
	 * Equals the number of id constants declared here, M00001 through M00200. It is a literal and
	 * is not derived from them, so adding a constant leaves it at 200 unless it is edited too.
	 */
	int MSG_TOTAL = 200;

	/**
	 * Each value is identical to its constant name, so code may pass either the constant or the
	 * literal string. BaseMessageUtils.getMessage returns the id itself when the map has no entry
	 * for it. A mistyped or unregistered id therefore shows up as raw text such as "M00001" rather
	 * than failing.
	 */
	String M00001 = "M00001";

	String M00002 = "M00002";

	String M00003 = "M00003";

	String M00004 = "M00004";

	String M00005 = "M00005";

	String M00006 = "M00006";

	String M00007 = "M00007";

	String M00008 = "M00008";

	String M00009 = "M00009";

	String M00010 = "M00010";

	String M00011 = "M00011";

	String M00012 = "M00012";

	String M00013 = "M00013";

	String M00014 = "M00014";

	String M00015 = "M00015";

	String M00016 = "M00016";

	String M00017 = "M00017";

	String M00018 = "M00018";

	String M00019 = "M00019";

	String M00020 = "M00020";

	String M00021 = "M00021";

	String M00022 = "M00022";

	String M00023 = "M00023";

	String M00024 = "M00024";

	String M00025 = "M00025";

	String M00026 = "M00026";

	String M00027 = "M00027";

	String M00028 = "M00028";

	String M00029 = "M00029";

	String M00030 = "M00030";

	String M00031 = "M00031";

	/**
	 * The ids follow one pattern: the letter M followed by a five-digit zero-padded number.
	 * Keeping that padding means "M00031" and "M00310" stay distinct keys that also sort in
	 * numeric order.
	 */
	String M00032 = "M00032";

	String M00033 = "M00033";

	String M00034 = "M00034";

	String M00035 = "M00035";

	String M00036 = "M00036";

	String M00037 = "M00037";

	String M00038 = "M00038";

	String M00039 = "M00039";

	String M00040 = "M00040";

	String M00041 = "M00041";

	String M00042 = "M00042";

	String M00043 = "M00043";

	String M00044 = "M00044";

	String M00045 = "M00045";

	String M00046 = "M00046";

	String M00047 = "M00047";

	String M00048 = "M00048";

	String M00049 = "M00049";

	String M00050 = "M00050";

	String M00051 = "M00051";

	String M00052 = "M00052";

	String M00053 = "M00053";

	String M00054 = "M00054";

	String M00055 = "M00055";

	String M00056 = "M00056";

	String M00057 = "M00057";

	String M00058 = "M00058";

	String M00059 = "M00059";

	String M00060 = "M00060";

	String M00061 = "M00061";

	String M00062 = "M00062";

	String M00063 = "M00063";

	/**
	 * BaseMessageUtils.showLoading(view, handler) passes this same literal, "M00064", as its
	 * default. Changing this value alone does not change the default loading text; that call
	 * spells out its own string.
	 */
	String M00064 = "M00064";

	String M00065 = "M00065";

	String M00066 = "M00066";

	String M00067 = "M00067";

	String M00068 = "M00068";

	String M00069 = "M00069";

	String M00070 = "M00070";

	String M00071 = "M00071";

	String M00072 = "M00072";

	String M00073 = "M00073";

	String M00074 = "M00074";

	String M00075 = "M00075";

	String M00076 = "M00076";

	String M00077 = "M00077";

	String M00078 = "M00078";

	String M00079 = "M00079";

	String M00080 = "M00080";

	String M00081 = "M00081";

	String M00082 = "M00082";

	String M00083 = "M00083";

	String M00084 = "M00084";

	String M00085 = "M00085";

	String M00086 = "M00086";

	String M00087 = "M00087";

	String M00088 = "M00088";

	String M00089 = "M00089";

	String M00090 = "M00090";

	String M00091 = "M00091";

	String M00092 = "M00092";

	String M00093 = "M00093";

	String M00094 = "M00094";

	String M00095 = "M00095";

	String M00096 = "M00096";

	String M00097 = "M00097";

	String M00098 = "M00098";

	String M00099 = "M00099";

	String M00100 = "M00100";

	String M00101 = "M00101";

	String M00102 = "M00102";

	String M00103 = "M00103";

	String M00104 = "M00104";

	String M00105 = "M00105";

	String M00106 = "M00106";

	String M00107 = "M00107";

	String M00108 = "M00108";

	String M00109 = "M00109";

	String M00110 = "M00110";

	String M00111 = "M00111";

	String M00112 = "M00112";

	String M00113 = "M00113";

	String M00114 = "M00114";

	String M00115 = "M00115";

	String M00116 = "M00116";

	String M00117 = "M00117";

	String M00118 = "M00118";

	String M00119 = "M00119";

	String M00120 = "M00120";

	String M00121 = "M00121";

	String M00122 = "M00122";

	String M00123 = "M00123";

	String M00124 = "M00124";

	String M00125 = "M00125";

	String M00126 = "M00126";

	String M00127 = "M00127";

	String M00128 = "M00128";

	String M00129 = "M00129";

	String M00130 = "M00130";

	String M00131 = "M00131";

	/**
	 * The interface holds only constants, so any class can implement it to use the ids
	 * unqualified, or it can refer to them as IBaseMessage.M00132 and so on.
	 */
	String M00132 = "M00132";

	String M00133 = "M00133";

	String M00134 = "M00134";

	String M00135 = "M00135";

	String M00136 = "M00136";

	String M00137 = "M00137";

	String M00138 = "M00138";

	String M00139 = "M00139";

	String M00140 = "M00140";

	String M00141 = "M00141";

	String M00142 = "M00142";

	String M00143 = "M00143";

	String M00144 = "M00144";

	String M00145 = "M00145";

	String M00146 = "M00146";

	String M00147 = "M00147";

	String M00148 = "M00148";

	String M00149 = "M00149";

	String M00150 = "M00150";

	String M00151 = "M00151";

	String M00152 = "M00152";

	String M00153 = "M00153";

	String M00154 = "M00154";

	String M00155 = "M00155";

	String M00156 = "M00156";

	String M00157 = "M00157";

	String M00158 = "M00158";

	String M00159 = "M00159";

	String M00160 = "M00160";

	String M00161 = "M00161";

	String M00162 = "M00162";

	String M00163 = "M00163";

	String M00164 = "M00164";

	String M00165 = "M00165";

	String M00166 = "M00166";

	String M00167 = "M00167";

	String M00168 = "M00168";

	String M00169 = "M00169";

	String M00170 = "M00170";

	String M00171 = "M00171";

	String M00172 = "M00172";

	String M00173 = "M00173";

	String M00174 = "M00174";

	String M00175 = "M00175";

	String M00176 = "M00176";

	String M00177 = "M00177";

	String M00178 = "M00178";

	String M00179 = "M00179";

	String M00180 = "M00180";

	String M00181 = "M00181";

	String M00182 = "M00182";

	String M00183 = "M00183";

	String M00184 = "M00184";

	String M00185 = "M00185";

	String M00186 = "M00186";

	String M00187 = "M00187";

	String M00188 = "M00188";

	String M00189 = "M00189";

	String M00190 = "M00190";

	String M00191 = "M00191";

	String M00192 = "M00192";

	String M00193 = "M00193";

	String M00194 = "M00194";

	String M00195 = "M00195";

	String M00196 = "M00196";

	String M00197 = "M00197";

	String M00198 = "M00198";

	String M00199 = "M00199";

	/**
	 * This is the last id counted by MSG_TOTAL. A new id placed after it is not covered by that
	 * count unless MSG_TOTAL is raised.
	 */
	String M00200 = "M00200";

}
