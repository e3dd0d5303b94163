package app.core;

/**
 * Abstract text field whose content is read and written through this class.
 */
public abstract class TextField extends BaseItem2 {
    /** Input types the on-screen representation supports */
    public enum InputType {
        /** Plain text input */
        Text,

        /** Text input with sentence capitalization and autocorrect */
        TextCapSentencesAndAutoCorrect,

        /** Input field to enter arithmetic equations */
        Equation,

        /** Input field to enter numbers only */
        Number,

        /** Password input with censored text */
        Password,

        /** Password input with visible text */
        PasswordVisible,

        /** Input field for a person's name */
        Person,

        /** Input field for an IP address */
        IpAddress,

        /** Input field for an E-mail address */
        Email
    }

    /** Returns the currently entered text */
    public abstract String getText();

    /** Overrides the currently entered text */
    public abstract void setText(String value);

    /** Returns the hint to show, if any */
    public String getHint() { return null; }

    /** Returns the required input type for the field */
    public abstract InputType getInputType();

    /** Returns the minimum length; zero by default */
    public int getMinLength() { return 0; }

    /** Returns the maximum length; zero by default */
    public int getMaxLength() { return 0; }

    /** Called when input is done; does nothing by default */
    public void done() { }
}
