/*
 * Shows text with a line break inserted before the character at which a line would overflow the
 * view's width. Every setText() goes through WrapTextFilter, which measures the text with the
 * view's paint. The view also keeps its own copy of the text and buffer type, returns that copy
 * from getText() and length(), and sets it again in onLayout(). This recomputes the breaks for the
 * current width.
 */
package net.zaldatec.encircle_calendar_neo.ui;

import android.content.Context;
import android.text.InputFilter;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class WrapTextView
        extends AppCompatTextView
{
    // Parameters. Left without initializers: the parent constructor already stores the layout's
    // text through setText(), and an initializer would run after it and clear that text.
    public CharSequence text;
    public BufferType bufferType;


    public WrapTextView(
            Context context,
            AttributeSet attrs
    )
    {
        super(context, attrs, android.R.attr.textViewStyle);
        setFilters(new InputFilter[]{new WrapTextFilter(this)});
    }

    @Override
    public final void onLayout(
            boolean changed,
            int left,
            int top,
            int right,
            int bottom
    )
    {
        // Only the stored text is set again here, which runs the filter with the width the view
        // now has.
        setText(text, bufferType);
    }

    @Override
    public CharSequence getText()
    {
        return text;
    }

    @Override
    public final int length()
    {
        return text.length();
    }

    @Override
    public final void setText(
            CharSequence text,
            BufferType type
    )
    {
        this.text = text;
        this.bufferType = type;
        super.setText(text, type);
    }


    // [Class] Text Wrapping Filter /////////////////////////////////////////////////////////////

    public static final class WrapTextFilter
            implements InputFilter
    {
        public final AppCompatTextView textView;

        public WrapTextFilter(
                AppCompatTextView textView
        )
        {
            this.textView = textView;
        }

        @Override
        public final CharSequence filter(
                CharSequence source,
                int start,
                int end,
                Spanned dest,
                int dstart,
                int dend
        )
        {
            TextPaint textPaint = textView.getPaint();
            // The usable width is the view width less the compound paddings on both sides.
            int width = textView.getWidth()
                    - textView.getCompoundPaddingLeft()
                    - textView.getCompoundPaddingRight();

            SpannableStringBuilder ssb =
                    new SpannableStringBuilder();
            int bufStart = start;
            while (start < end)
            {
                CharSequence append;
                // Measures from the start of the current line through the current character. On
                // overflow, the line is emitted without this character, a newline follows, and the
                // character starts the next line. With room for three characters, "abcde" becomes
                // "abc\nde".
                if (Layout.getDesiredWidth(source, bufStart, start + 1, textPaint) > width)
                {
                    append = source.subSequence(bufStart, start);
                    bufStart = start;
                    ssb.append(append);
                    ssb.append("\n");
                }
                else
                {
                    // An existing newline ends the line without an added break. The newline itself
                    // stays at the start of the next segment, where measuring starts again.
                    if (source.charAt(start) == '\n')
                    {
                        append = source.subSequence(bufStart, start);
                        bufStart = start;
                        ssb.append(append);
                    }
                }
                start++;
            }
            // The last segment, not yet emitted, is appended as it is.
            if (bufStart < end)
            {
                ssb.append(source.subSequence(bufStart, end));
            }
            return ssb;
        }
    }
}
