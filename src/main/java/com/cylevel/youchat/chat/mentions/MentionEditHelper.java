/*
 * Rewrites raw mention tags inside an EditText into "@name" text, each marked with a colored
 * MentionSpan that has no click listener. refresh reads the current text and hands it to
 * replaceTags, which edits the EditText in place.
 */
package com.cylevel.youchat.chat.mentions;

import android.text.Editable;
import android.widget.EditText;

public class MentionEditHelper {

    private EditText editText;
    private int color;

    public MentionEditHelper(EditText editText, int color) {
        this.editText = editText;
        this.color = color;
    }

    private void replaceTags(String text) {

        boolean g = false;
        while (!g) {
            int start = text.indexOf("{{@");
            int midle = text.indexOf("},{@");
            int end   = text.indexOf("}}", midle);

            if (start != -1 && end != -1 && midle != -1 && midle > start) {
                end+=2;

                Mention mention = Mention.parse(text.substring(start, end));

                if (mention != null) {

                    String displayName = mention.getDisplayName();
                    Editable newText = editText.getText().replace(start, end, displayName);
                    String conversion = displayName + " ";
                    editText.setText(newText);


                    MentionSpan mentionSpan = new MentionSpan(mention, null, color);
                    mentionSpan.applySpan(editText, start, start + conversion.length());
                    text = editText.getText().toString();
                    continue;

                }
            }
            g = true;
        }
    }

    public void refresh() {
        String convertedText = editText.getText().toString();
        replaceTags(convertedText);
    }
}
