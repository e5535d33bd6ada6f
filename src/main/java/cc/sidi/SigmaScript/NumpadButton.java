/*
 * Defines each keypad key as a constant holding its label, its NumpadAdapter button type and an
 * id. NumpadAdapter lays the keys out, styles them by type, and maps clicked labels back to
 * constants by comparing them with getText.
 */
package cc.sidi.SigmaScript;

public enum NumpadButton {

    /**
     * NULLKEY is the no-match result of processClick and is never placed on the keypad.
     */
    NULLKEY         ("\0", NumpadAdapter.BUTTONTYPE_NULL, 0),
    ZERO            ("0", NumpadAdapter.BUTTONTYPE_NUMBER, 0),
    ONE             ("1", NumpadAdapter.BUTTONTYPE_NUMBER, 0),
    TWO             ("2", NumpadAdapter.BUTTONTYPE_NUMBER, 0),
    THREE           ("3", NumpadAdapter.BUTTONTYPE_NUMBER, 0),
    FOUR            ("4", NumpadAdapter.BUTTONTYPE_NUMBER, 0),
    FIVE            ("5", NumpadAdapter.BUTTONTYPE_NUMBER, 0),
    SIX             ("6", NumpadAdapter.BUTTONTYPE_NUMBER, 0),
    SEVEN           ("7", NumpadAdapter.BUTTONTYPE_NUMBER, 0),
    EIGHT           ("8", NumpadAdapter.BUTTONTYPE_NUMBER, 0),
    NINE            ("9", NumpadAdapter.BUTTONTYPE_NUMBER, 0),
    PLUS            ("+", NumpadAdapter.BUTTONTYPE_OPERATOR, 0),
    MINUS           ("-", NumpadAdapter.BUTTONTYPE_OPERATOR, 0),
    EEXP            ("E", NumpadAdapter.BUTTONTYPE_NUMBER, 0),
    DOT             (".", NumpadAdapter.BUTTONTYPE_NUMBER, 0),
    ENTER           ("ENT", NumpadAdapter.BUTTONTYPE_ACTION, 0),
    DELETE          ("DEL", NumpadAdapter.BUTTONTYPE_CLEAR, 0);

    private String m_strText = null;
    private int m_Type = NumpadAdapter.BUTTONTYPE_NULL;
    private int m_Id = 0;

    NumpadButton(String strText, int type, int id) {
        m_strText = strText;
        m_Type = type;
        m_Id = id;
    }

    public int getType() {
        return m_Type;
    }
    public String getText() {
        return m_strText;
    }
    /**
     * Enum constants are shared, so a new label affects every adapter: new views show it, and
     * processClick matches against the new text.
     */
    public void setText(String strText) {
        m_strText = strText;
    }
    public int getId() {
        return m_Id;
    }
}
