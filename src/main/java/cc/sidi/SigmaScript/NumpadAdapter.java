/*
 * Supplies a sixteen-key numeric keypad to an Android list-based view such as a grid. Each
 * position maps through m_Buttons to a NumpadButton constant. getView builds a styled Button whose
 * tag and label are that constant's text, and all buttons share the one listener given to
 * setOnButtonClickListener. On a click, processClick turns the pressed Button's label back into
 * its NumpadButton. The listener must be set before views are built, because NewButton attaches it
 * only when a Button is created.
 */
package cc.sidi.SigmaScript;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;

public class NumpadAdapter extends BaseAdapter {

    /**
     * Button categories stored in each NumpadButton. getView picks the background drawable from
     * them, and BUTTONTYPE_NULL (used only by NULLKEY) gets no background.
     */
    public static final int BUTTONTYPE_NUMBER = 1;
    public static final int BUTTONTYPE_ACTION = 4;
    public static final int BUTTONTYPE_CLEAR = 8;
    public static final int BUTTONTYPE_OPERATOR = 2;
    public static final int BUTTONTYPE_NULL = 0;

    private Context m_Context = null;
    private View.OnClickListener m_OnButtonClick = null;

    /**
     * Display order of positions 0 to 15, read in groups of four: 7 8 9 DEL, 4 5 6 ENT, 1 2 3 -, 0
     * . E +. NULLKEY is not listed, so it is never shown.
     */
    private final NumpadButton[] m_Buttons = {
            NumpadButton.SEVEN,
            NumpadButton.EIGHT,
            NumpadButton.NINE,
            NumpadButton.DELETE,
            NumpadButton.FOUR,
            NumpadButton.FIVE,
            NumpadButton.SIX,
            NumpadButton.ENTER,
            NumpadButton.ONE,
            NumpadButton.TWO,
            NumpadButton.THREE,
            NumpadButton.MINUS,
            NumpadButton.ZERO,
            NumpadButton.DOT,
            NumpadButton.EEXP,
            NumpadButton.PLUS

    };

    public NumpadAdapter(Context context) {
        super();
        m_Context = context;
    }

    public void setOnButtonClickListener(View.OnClickListener listener) {
        m_OnButtonClick = listener;
    }

    @Override
    public int getCount() {
        try {
            return m_Buttons.length;
        } catch (Throwable e) {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        try {
            // An index outside 0 to 15 throws, is caught, and gives null.
            return m_Buttons[position];
        } catch (Throwable e) {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        try {
            // Ids come from the third enum argument, which is 0 for every constant, so all items
            // report the same id.
            return m_Buttons[position].getId();
        } catch (Throwable e) {
            return -1;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            Button view;
            // A recycled view is kept only if its tag, which NewButton sets to the key text,
            // matches this position's key. It is then returned unchanged, because it was already
            // styled when first built. Otherwise a fresh Button replaces it.
            if (convertView == null) {
                view = NumpadAdapter.NewButton(m_Buttons[position], m_Context, m_OnButtonClick);
            } else {
                Object tag = convertView.getTag();
                if (tag.equals(m_Buttons[position].getText()))
                    return convertView;
                else {
                    view = NumpadAdapter.NewButton(m_Buttons[position], m_Context, m_OnButtonClick);
                }
            }
            if (m_Buttons[position].getType() == NumpadAdapter.BUTTONTYPE_NUMBER)
                view.setBackgroundResource(R.drawable.buttonnumber);
            else if (m_Buttons[position].getType() == NumpadAdapter.BUTTONTYPE_CLEAR)
                view.setBackgroundResource(R.drawable.buttonact);
            else if (m_Buttons[position].getType() == NumpadAdapter.BUTTONTYPE_OPERATOR)
                view.setBackgroundResource(R.drawable.buttonoper);
            else if (m_Buttons[position].getType() == NumpadAdapter.BUTTONTYPE_ACTION)
                view.setBackgroundResource(R.drawable.buttonexec);
            view.setSingleLine();
            view.setTypeface(Typeface.DEFAULT_BOLD);
            view.setTextSize(14);
            view.setTextColor(Color.WHITE);
            view.setShadowLayer(1, 1, 1, Color.DKGRAY);
            view.setText(m_Buttons[position].getText());
            SigmaSize size = new SigmaSize(m_Context);
            int lPadding = size.getPadding();
            int charSize = size.getCharSize();
            // Width is a quarter of twice the SigmaSize view size less one padding: view size 400
            // and padding 8 give (800 - 8) / 4 = 198. Height fits two character heights plus top
            // and bottom padding: padding 8 and char size 20 give 56.
            int width = (size.getViewSize() * 2 - lPadding) / 4;
            view.setLayoutParams(new AbsListView.LayoutParams(width, lPadding * 2 + charSize * 2));
            view.setPadding(lPadding, lPadding, lPadding, lPadding);
            return view;
        } catch (Throwable e) {
            // Any failure, including a bad position, yields null instead of a view.
            return null;
        }
    }

    public NumpadButton processClick(View view) {
        try {
            Button button = (Button) view;
            // Labels are upper-cased with the system locale before matching, so lower-case text
            // such as "ent" or "e" still maps to ENTER or EEXP.
            String strText = button.getText().toString().toUpperCase(SigmaApp.getSystemLocale((button.getResources().getConfiguration())));
            // Text that matches none of the sixteen listed keys leaves this NULLKEY result.
            NumpadButton nbFound = NumpadButton.NULLKEY;
            if (strText.equals(NumpadButton.DELETE.getText()))
                nbFound = NumpadButton.DELETE;
            else if (strText.equals(NumpadButton.ZERO.getText()))
                nbFound = NumpadButton.ZERO;
            else if (strText.equals(NumpadButton.ONE.getText()))
                nbFound = NumpadButton.ONE;
            else if (strText.equals(NumpadButton.TWO.getText()))
                nbFound = NumpadButton.TWO;
            else if (strText.equals(NumpadButton.THREE.getText()))
                nbFound = NumpadButton.THREE;
            else if (strText.equals(NumpadButton.FOUR.getText()))
                nbFound = NumpadButton.FOUR;
            else if (strText.equals(NumpadButton.FIVE.getText()))
                nbFound = NumpadButton.FIVE;
            else if (strText.equals(NumpadButton.SIX.getText()))
                nbFound = NumpadButton.SIX;
            else if (strText.equals(NumpadButton.SEVEN.getText()))
                nbFound = NumpadButton.SEVEN;
            else if (strText.equals(NumpadButton.EIGHT.getText()))
                nbFound = NumpadButton.EIGHT;
            else if (strText.equals(NumpadButton.NINE.getText()))
                nbFound = NumpadButton.NINE;
            else if (strText.equals(NumpadButton.MINUS.getText()))
                nbFound = NumpadButton.MINUS;
            else if (strText.equals(NumpadButton.EEXP.getText()))
                nbFound = NumpadButton.EEXP;
            else if (strText.equals(NumpadButton.DOT.getText()))
                nbFound = NumpadButton.DOT;
            else if (strText.equals(NumpadButton.PLUS.getText()))
                nbFound = NumpadButton.PLUS;
            else if (strText.equals(NumpadButton.ENTER.getText()))
                nbFound = NumpadButton.ENTER;

            return nbFound;
        } catch (Throwable e) {
            // A view that is not a Button fails the cast and ends here with null rather than
            // NULLKEY.
            return null;
        }

    }

    //------------------------------- Static functions--------------------------------------------

    private static Button NewButton(NumpadButton nbThis, Context context,
                                    View.OnClickListener OnButtonClick) {
        // The tag copies the key text at creation. getView later compares it with the position's
        // key to decide whether the view can be reused.
        Button button = new Button(context);
        button.setOnClickListener(OnButtonClick);
        button.setTag(nbThis.getText());
        return button;
    }

}
