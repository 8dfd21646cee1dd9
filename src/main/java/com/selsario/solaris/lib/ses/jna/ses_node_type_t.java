package com.selsario.solaris.lib.ses.jna;

/**
 * The codes are distinct single bits and must equal the native values.
 */
public enum ses_node_type_t {

	SES_NODE_NONE(0), /* Empty Node */
	SES_NODE_TARGET(1), /* Target Node */
	SES_NODE_ENCLOSURE(2), /* Enclosure Node */
	SES_NODE_AGGREGATE(4), /* Enclosure Aggregate */
	SES_NODE_ELEMENT(8); /* Enclosure Element Node */

	public int	code;

	private ses_node_type_t(int code) {
		this.code = code;
	}

	/**
	 * Returns null for any code not listed, including combined bits.
	 */
	public static ses_node_type_t fromCode(int code) {
		for (ses_node_type_t type : ses_node_type_t.class.getEnumConstants()) {
			if (code == type.code) {
				return type;
			}
		}

		return null;
	}
}
