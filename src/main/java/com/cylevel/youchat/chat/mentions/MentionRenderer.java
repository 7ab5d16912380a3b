/*
 * Turns raw mention tags in a TextView into clickable "@name" text, one tag per pass of
 * convertTags. Each parsed mention gets a TagClickSpan, which finds its own tag text, replaces it
 * and carries the shared listener and color. The loop then rereads the TextView and stops when no
 * well-formed tag is found or parsing fails.
 */
package com.cylevel.youchat.chat.mentions;

import android.widget.TextView;

public class MentionRenderer {

    private TagClickSpan.TagClickListener listener;
    private TextView textView;
    private int color;

    public MentionRenderer(TagClickSpan.TagClickListener listener, TextView textView, int color) {
        this.listener = listener;
        this.textView = textView;
        this.color = color;
    }

    private void convertTags(String text) {

        boolean g = false;
        while (!g) {
            int start = text.indexOf("{{@");
            int midle = text.indexOf("},{@");
            int end   = text.indexOf("}}", midle);

            if (start != -1 && end != -1 && midle != -1 && midle > start) {
                end+=2;

                Mention mention = Mention.parse(text.substring(start, end));

                if (mention != null) {
                    TagClickSpan tagClickSpan = new TagClickSpan(mention, listener, color);
                    tagClickSpan.applyTo(textView);

                    text = textView.getText().toString();
                    continue;
                }
            }
            g = true;
        }
    }

    public void refresh() {
        String convertedText = textView.getText().toString();
        convertTags(convertedText);
    }
}
