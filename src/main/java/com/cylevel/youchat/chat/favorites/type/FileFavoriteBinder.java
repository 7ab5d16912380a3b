/*
 * Binds a file favorite. The text from the content's getMimeType is shown as the name, and its
 * part after the last dot becomes the extension label. applyExtensionColor then tints the file
 * icon and that label with a color chosen by the extension.
 */
package com.cylevel.youchat.chat.favorites.type;

import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;

import com.cylevel.youchat.R;
import com.cylevel.youchat.chat.favorites.FavoriteViewHolder;
import com.cylevel.youchat.data.chat.FileMessage;

public class FileFavoriteBinder extends MessageHolder<FileMessage> {

    protected FileFavoriteBinder(FavoriteViewHolder holder) {
        super(holder);
      holder.bindItem(this);
    }


    /**
     * Matching is exact and case sensitive, so PDF or Docx fall to the default color, while doc
     * and docx share one color. The chosen resource id is resolved through the preview's context
     * and used both as an SRC_IN tint on the icon and as the label's text color.
     */
    private void applyExtensionColor(String fileExtension, FavoriteViewHolder holder) {
        int color;
        switch (fileExtension) {
            case "txt":
                color = R.color.file_message_txt_color;
                break;

            case "pdf":
                color = R.color.file_message_pdf_color;
                break;

            case "doc":
                // fall thru
            case "docx":
                color = R.color.file_message_doc_color;
                break;

            case "xls":
                color = R.color.file_message_xls_color;
                break;

            case "ppt":
                color = R.color.file_message_ppt_color;
                break;

            case "mp4":
                color = R.color.file_message_mp4_color;
                break;

            case "mp3":
                color = R.color.file_message_mp3_color;
                break;

            default:
                color = R.color.file_message_color;
                break;
        }

        color = ContextCompat.getColor(holder.previewImage.getContext(), color);
        holder.previewImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        holder.fileExtensionView.setTextColor(color);
    }

    @Override
    public void bind(FileMessage message){
        super.bind(message);

        views.previewImage.setImageBitmap(null);
        views.previewImage.setImageResource(R.drawable.ic_file_type_with_extension);
        views.previewImage.setVisibility(View.VISIBLE);
        views.previewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

        String fileName = message.getContent().getMimeType();
        String fileExt;
        // Examples: report.docx gives docx, archive.tar.gz gives gz, and notes. gives an empty
        // extension that takes the default color; text with no dot gives file.
        if (fileName.contains(".")) {
            int index = fileName.lastIndexOf(".");
            fileExt = fileName.substring(index + 1);
        } else {
            fileExt = "file";
        }
        views.messageText.setText(fileName);
        views.fileExtensionView.setText(fileExt);
        views.fileExtensionView.setVisibility(View.VISIBLE);
        applyExtensionColor(fileExt, views);
    }
}
