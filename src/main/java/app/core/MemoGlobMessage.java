package app.core;

/**
 * Definition of the memo_glob message (number 145) and its fields.
 */
public final class MemoGlobMessage extends FileUtils2.MenuItemAttrs {

	/**
	 * The default constructor.
	 */
	public MemoGlobMessage() {
		super(MessageNumbers.forNumber(145));
	}

	/**
	 * Definition of the memo_glob message
	 */
	protected static final FileUtils2.MenuItemAttrs MEMO_GLOB = new FileUtils2.MenuItemAttrs("memo_glob", 145);

	static {
		/*
		 Register the field definitions of the message.
		*/
		NamedValue partIndex = new NamedValue("part_index",       250,              134,              1.0,              0d, "",		false,			CharacteristicWrapper.BaseType.UINT32);
		MEMO_GLOB.fields.add(partIndex);

		NamedValue memo = new NamedValue("memo", 0, 13, 1.0, 0d, "", false, CharacteristicWrapper.BaseType.BYTE);
		MEMO_GLOB.fields.add(memo);

		NamedValue messageNumber = new NamedValue("message_number", 1, 132, 1.0, 0d, "", false, CharacteristicWrapper.BaseType.UINT16);
		MEMO_GLOB.fields.add(messageNumber);

		NamedValue messageIndex = new NamedValue("message_index", 2, 132, 1.0, 0d, "", false, CharacteristicWrapper.BaseType.MESSAGE_INDEX);
		MEMO_GLOB.fields.add(messageIndex);
	}
}
