/*
 * Shows a local PDF in a PDFView and plays audio embedded in the current page's file-attachment
 * annotations. onViewCreated takes the path, page, password state and audio position from saved
 * state or the intent, opens a PDFBox document for reading annotations, and starts rendering with
 * openPdf. Rendering results come back through three listeners: errors drive the password dialog,
 * a completed load marks the password valid, and each page change extracts that page's attachment
 * on a worker thread into a file beside the PDF, which then goes to the audio player.
 * passwordState advances with each submitted password and picks the dialog's title and error text.
 */
package com.cylevel.youchat.pdfpreviewer;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.tom_roush.pdfbox.pdmodel.PDDocument;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.cylevel.youchat.R;
import com.cylevel.youchat.util.FileUtils;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.util.ThreadUtils;
import com.shockwave.pdfium.PdfPasswordException;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * PDF Viewer fragment.
 */

public class PresentationViewerFragment extends Fragment {

    private static final String LOG_TAG = PresentationViewerFragment.class.getSimpleName();
    private PDFView pdfView;
    /**
     * PDFBox handle used only to read annotations, apart from the PDFView's own rendering; it is
     * null until a load succeeds and again after onDestroyView.
     */
    private PDDocument pdfDocument;
    private String filePath;
    /**
     * Zero-based page shown by the PDFView; openPdf starts rendering there and extractAudioFiles
     * reads that page.
     */
    private int pageIndex;
    private int pageCount;
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog passwordDialog;
    private EditText passwordInput;
    private TextInputLayout passwordLayout;
    /**
     * Last restored or submitted password; it starts empty, so the first open is tried without
     * one.
     */
    private String password;
    private PasswordState passwordState;
    private View passwordView;
    private View rootView;
    private AudioPlayerView audioPlayer;
    /**
     * updatePasswordState moves through NO_PASSWORD, PASSWORD_REQUESTED and INCORRECT_PASSWORD;
     * only a completed load sets PASSWORD_VALID.
     */
    private enum PasswordState{
        NO_PASSWORD, PASSWORD_REQUESTED, PASSWORD_VALID, INCORRECT_PASSWORD
    }
    public PresentationViewerFragment(){
        passwordState = PasswordState.NO_PASSWORD;
        password = "";
    }
    OnErrorListener errorListener = new OnErrorListener() {
        @Override
        public void onError(Throwable t) {
            Log.e(LOG_TAG, "Something went wrong while opening pdf file. ", t.getCause());
            // In NO_PASSWORD state the first open, made without a password, failed, so the dialog
            // asks for one with no error shown. In PASSWORD_REQUESTED or INCORRECT_PASSWORD a
            // submitted password was rejected, so the error text appears. Any other failure only
            // shows a toast.
            if (t instanceof PdfPasswordException){
                if (passwordState == PasswordState.NO_PASSWORD) {
                    showPasswordDialog(R.string.pdf_viewer_password_needed, 0);
                } else if (PresentationViewerFragment.this.passwordState == PasswordState.PASSWORD_REQUESTED ||
                        PresentationViewerFragment.this.passwordState == PasswordState.INCORRECT_PASSWORD) {
                    showPasswordDialog(R.string.pdf_viewer_wrong_password, R.string.pdf_viewer_error_invalid_password);
                }
            } else {
                Toast.makeText(getContext(), R.string.pdf_viewer_file_error_generic,Toast.LENGTH_SHORT).show();
            }
        }
    };
    OnLoadCompleteListener passwordValidListener = new OnLoadCompleteListener(){
        @Override
        public void loadComplete(int totalPages) {
            passwordState = PasswordState.PASSWORD_VALID;
            if (passwordDialog != null) {
                passwordDialog.dismiss();
            }
            // If the PDFBox load in onViewCreated failed, for example while the password was still
            // empty, it is retried here with the password that just worked, so audio extraction
            // has a document.
            if (pdfDocument == null) {
                try {
                    pdfDocument = PDDocument.load(new File(filePath), password);
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Failed to load file. ", e);
                }
            }
        }
    };

    OnPageChangeListener pageChangeListener = new OnPageChangeListener(){
        @Override
        public void onPageChanged(int page, int pageCount) {
            // pageIndex must be stored first, because extractAudioFiles reads it to pick the page.
            pageIndex = page;
            extractAudioFiles();
        }
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView =  inflater.inflate(R.layout.fragment_pdf_viewer_layout, container, false);
        pdfView = (PDFView) rootView.findViewById(R.id.pdf_previewer_pdfview);
        RelativeLayout audioLayout = (RelativeLayout) rootView.findViewById(R.id.audio_player_content_layout);
        // The audio player exists from here on; onPause, onDestroyView and onSaveInstanceState use
        // it without a null check.
        audioPlayer = new AudioPlayerView(audioLayout);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_pdf_viewer, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() == null) return;
        Bundle bundle = getActivity().getIntent().getExtras();
        // Saved state wins over intent extras, so a recreated fragment resumes the same file,
        // page, password and audio position; a missing password state falls back to NO_PASSWORD.
        if (savedInstanceState!=null){
            filePath = savedInstanceState.getString("current_file_path");
            pageIndex = savedInstanceState.getInt("current_page_index");
            pageCount = savedInstanceState.getInt("yc:state.file.pages.count");
            passwordState = PasswordState.valueOf(savedInstanceState.getString("current_password_state", PasswordState.NO_PASSWORD.name()));
            password = savedInstanceState.getString("current_password", "");
            int audioProgress = savedInstanceState.getInt("yc:current_audio_progress", 0);
            // Audio is restored only for a positive position, the same condition under which
            // onSaveInstanceState writes these keys.
            if(audioProgress > 0) {
                String audioUri = savedInstanceState.getString("yc:current_audio_uri", "");
                audioPlayer.setAudioAt(Uri.parse(audioUri), audioProgress);
            }
        }else if(bundle !=null){
            filePath = bundle.getString("yc:file.local.path");
            pageIndex = 0;
            pageCount = 0;
        }
        // Without a path nothing is set up: there is no toolbar, no document and no rendering.
        if(StringUtils.isEmpty(filePath))
            return;
        setupToolbar();
        try {
            // Uses the current password, which is empty on a fresh open; on failure pdfDocument
            // stays null and passwordValidListener retries once rendering succeeds.
            pdfDocument = PDDocument.load(new File(filePath),password);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Failed to load file. ", e);
        }
        openPdf(password);

    }

    // Dismisses the password dialog and stops audio when the view is torn down.
    @Override
    public void onDestroyView() {
        if(passwordDialog!=null){
            passwordDialog.dismiss();
            passwordDialog = null;
        }
        audioPlayer.stop();
        // Closing and nulling the document makes any later extractAudioFiles call return early.
        if(pdfDocument!=null){
            IOUtils.closeQuietly(pdfDocument);
            pdfDocument = null;
        }
        super.onDestroyView();
    }

    // Hooks up the "open with" menu entry.
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_open_with).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                openWithExternalApp();
                // Returning false lets the usual menu handling go on after the external app is
                // started.
                return false;
            }
        });

        super.onPrepareOptionsMenu(menu);
    }

    // Handles the toolbar's up button.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() ==  android.R.id.home){
            if(getActivity()!=null)
                getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Pauses audio playback.
    @Override
    public void onPause() {
        audioPlayer.pausePlayback();
        super.onPause();
    }

    // Saves page, password and audio position so they survive recreation.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("current_page_index", pageIndex);
        outState.putInt("yc:state.file.pages.count", pageCount);
        if(filePath!=null) {
            outState.putString("current_file_path", filePath);
        }
        outState.putString("current_password_state", passwordState.name());
        // If the dialog was ever built, the text in its field is saved even if it was never
        // submitted, so the rebuilt dialog is prefilled with it after recreation.
        if(passwordInput!=null){
            password = passwordInput.getText().toString();
        }
        outState.putString("current_password", password);
        int currentAudioPosition = audioPlayer.getPosition();
        // Only a positive position is saved, so a player that is stopped or was never started
        // leaves no audio keys.
        if(currentAudioPosition > 0 ) {
            outState.putInt("yc:current_audio_progress", currentAudioPosition);
            outState.putString("yc:current_audio_uri", audioPlayer.getUriString());
        }
    }

    // Prepares PDFBox and asks for storage access.
    @Override
    public void onStart() {
        super.onStart();
        requestStoragePermission();
    }
    public void extractAudioFiles() {
        // Returns until a PDFBox document is open. The page is fetched on the caller's thread, and
        // only its annotations are read on the worker thread.
        if (pdfDocument == null)
            return;
        final com.tom_roush.pdfbox.pdmodel.PDPage page = pdfDocument.getPage(pageIndex);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotation> annotationList = page.getAnnotations();
                    boolean audioExtracted = false;
                    // Stops at the first file-attachment annotation whose extraction gives
                    // playable audio; attachments that are not audio are still written, and the
                    // search goes on.
                    for (com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotation pdAnnotation : annotationList) {
                        if(audioExtracted) break;
                        if (pdAnnotation instanceof com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationFileAttachment) {
                            com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationFileAttachment pdSoundAnnotation = (com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationFileAttachment) pdAnnotation;
                            com.tom_roush.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification soundStream = (com.tom_roush.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification) pdSoundAnnotation.getFile();
                            com.tom_roush.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile bestMatch = selectBestMedia(soundStream);
                            audioExtracted = extractFile(
                                    filePath,
                                    soundStream.getFilename(),
                                    bestMatch
                            );
                        }
                    }
                    // When the page has no audio the player is hidden, through the main thread
                    // because this code runs on a worker thread.
                    if(!audioExtracted){
                        ThreadUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                audioPlayer.hide();
                            }
                        });
                    }
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Exception thrown while rendering file. ", e);
                }
            }
        }).start();
    }

    /**
     * Prefers the Unicode embedded stream, then DOS, Mac, Unix and finally the generic one; it
     * returns null if the specification or every stream is missing.
     */
    private com.tom_roush.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile selectBestMedia(com.tom_roush.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification soundStream) {
        if(soundStream==null)
            return null;
        com.tom_roush.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile bestOfAll = null;
        bestOfAll = soundStream.getEmbeddedFileUnicode();
        if(bestOfAll==null)
            bestOfAll = soundStream.getEmbeddedFileDos();
        if(bestOfAll==null)
            bestOfAll = soundStream.getEmbeddedFileMac();
        if(bestOfAll==null)
            bestOfAll = soundStream.getEmbeddedFileUnix();
        if(bestOfAll == null)
            bestOfAll = soundStream.getEmbeddedFile();
        return bestOfAll;
    }

    private boolean isAudioUri(Uri resultingUri) {
        String uriType;

        // Content URIs get their type from the content resolver, and other URIs are typed by
        // extension: a file URI ending in clip.MP3 gives mp3 and then audio/mpeg.
        if (ContentResolver.SCHEME_CONTENT.equals(resultingUri.getScheme())) {
            if (getContext() == null)
                return false;
            ContentResolver cr = getContext().getContentResolver();
            uriType = cr.getType(resultingUri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(resultingUri.toString());
            uriType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }

        // A null type, for example from a name with no extension, counts as not audio.
        return (uriType != null && uriType.startsWith("audio/"));
    }

    private boolean extractFile(String dstPath, String fileName, com.tom_roush.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile media) throws IOException {
        FileOutputStream fileOutputStream = null;
        // The name is appended straight to the PDF's path string: /sdcard/doc.pdf with attachment
        // a.mp3 becomes /sdcard/doc.pdfa.mp3, in the PDF's folder.
        File dstFile = new File(dstPath+fileName);
        // Names with ../ segments that resolve above the PDF's folder are rejected before anything
        // is written.
        if(!isInsideFolderOf(dstFile, new File(dstPath))) {
            Log.w(LOG_TAG, "extractFile: embedded file name points outside the document folder. ");
            return false;
        }
        // An existing file is reused without being rewritten, which also covers repeat visits to
        // the same page.
        if(dstFile.exists()) {
            Log.d(LOG_TAG, "extractFile: files already saved. ");
            Uri resultingUri = Uri.fromFile(dstFile);
            if(isAudioUri(resultingUri)) {
                playAudioUri(resultingUri);
                return true;
            }
            return false;
        }
        try {
            fileOutputStream = new FileOutputStream(dstFile);
            // The whole embedded stream is read into memory and written in one call. The stream is
            // closed in finally even when writing throws, and the IOException reaches
            // extractAudioFiles.
            fileOutputStream.write(media.toByteArray());
            Uri resultingUri = Uri.fromFile(dstFile);
            if(isAudioUri(resultingUri)) {
                playAudioUri(resultingUri);
                return true;
            }
        } finally {
            IOUtils.closeQuietly(fileOutputStream);
        }
        return false;
    }

    private boolean isInsideFolderOf(File file, File document) throws IOException {
        // The base is the folder holding the document, for example /sdcard/docs for
        // /sdcard/docs/a.pdf; a path with no parent gives false.
        File baseDir = document.getAbsoluteFile().getParentFile();
        if (baseDir == null)
            return false;
        String basePath = baseDir.getCanonicalPath();
        // The trailing separator keeps /sdcard/docs from accepting /sdcard/docs2/x, which shares
        // the same prefix.
        if (!basePath.endsWith(File.separator))
            basePath = basePath + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    private void showPasswordDialog(int titleId, int messageId) {
        if(getContext()==null) return;
        // The builder, view and field are made once and reused by later calls; the field is
        // prefilled with the current password only at this first build.
        if(dialogBuilder == null) {
            dialogBuilder = new AlertDialog.Builder(getContext());
            passwordView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_input_file_password, (ViewGroup) getView(), false);
            passwordInput = (EditText) passwordView.findViewById(R.id.pdf_viewer_password_input);
            passwordLayout = (TextInputLayout) passwordView.findViewById(R.id.password_inputLayout);
            passwordLayout.setPasswordVisibilityToggleEnabled(true);
            dialogBuilder.setCancelable(false);
            dialogBuilder.setPositiveButton(R.string.pdf_viewer_action_open, null);
            dialogBuilder.setNeutralButton(R.string.cancel, null);
            passwordInput.setText(password);
        }
        // A zero message id leaves any earlier error text in place.
        if(messageId != 0)
            passwordLayout.setError(getString(messageId));
        if(passwordDialog == null)
            passwordDialog = dialogBuilder.create();
        passwordDialog.setTitle(getString(titleId));
        passwordDialog.setView(passwordView);
        passwordDialog.show();
        // Listeners are set after show() because the dialog's buttons exist only then. Replacing
        // the builder's null listeners this way keeps the dialog open after a click, so a rejected
        // password can be retried in place.
        passwordDialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (passwordInput.getText().length() == 0) {
                    Toast.makeText(getContext(), R.string.validation_password_cannot_be_empty, Toast.LENGTH_SHORT).show();
                } else  {
                    // The state moves on before the reopen, so errorListener, which runs when the
                    // load fails, picks the wrong-password wording; the first submission turns
                    // NO_PASSWORD into PASSWORD_REQUESTED.
                    updatePasswordState();
                    password = passwordInput.getText().toString();
                    openPdf(password);
                }
            }
        });
        // Closing the dialog also finishes getActivity() when present, because the document cannot be shown
        // without a password.
        passwordDialog.getButton(Dialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passwordDialog.cancel();
                if(getActivity()!=null)
                    getActivity().finish();
            }
        });
        passwordInput.requestFocus();
    }
    private void playAudioUri(final Uri resultingUri) {
        // extractFile runs on a worker thread, so the player is updated on the main thread.
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                audioPlayer.setAudio(resultingUri);
            }
        });
    }

    /**
     * Each call reloads the whole document from file at pageIndex, and filePath must be set first.
     * The outcome arrives only through errorListener, passwordValidListener and
     * pageChangeListener.
     */
    private void openPdf(String password) {
        File pdfFile = new File(filePath);
        PDFView.Configurator configurator = pdfView.fromFile(pdfFile);
        configurator.defaultPage(pageIndex);// set the start page
        configurator.enableSwipe(true);
        configurator.password(password); // pass initial pdf password
        configurator.onError(errorListener); // set error listener
        configurator.onPageChange(pageChangeListener); // set page change listener
        configurator.onLoad(passwordValidListener); // set page password valid listener
        configurator.scrollHandle(new DefaultScrollHandle(getContext()));// set default page scroller
        configurator.enableAnnotationRendering(true);
        configurator.load(); // begin rendering
    }

    private void openWithExternalApp() {
        // Read access is granted so the receiving app can open the URI from FileUtils. If starting
        // it throws, for example when no app handles PDFs, a second intent with any type lets the
        // system offer other apps.
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setDataAndType(FileUtils.getUriForFile(new File(filePath)), "application/pdf");
        pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(pdfIntent);
        } catch (Exception e) {
            Intent secondTry = new Intent();
            secondTry.setAction(Intent.ACTION_VIEW);
            secondTry.setDataAndType(FileUtils.getUriForFile(new File(filePath)), "*/*");
            secondTry.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(secondTry);
        }
    }

    private void requestStoragePermission() {
        if(getContext()==null) return;
        // Initializes PDFBox's Android resources on every start, before the permission check; the
        // storage request uses code 1.
        PDFBoxResourceLoader.init(getContext());
        int permissionStatus = ContextCompat.checkSelfPermission(getContext(), WRITE_EXTERNAL_STORAGE);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            if(getActivity()!=null)
                ActivityCompat.requestPermissions(getActivity(), new String[]{WRITE_EXTERNAL_STORAGE}, 1 );
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.pdf_previewer_toolbar);
        // Lets this fragment receive onCreateOptionsMenu and onPrepareOptionsMenu.
        setHasOptionsMenu(true);
        // The title is the part after the last slash, so /sdcard/docs/report.pdf gives report.pdf;
        // with no slash, lastIndexOf gives -1 and the whole path is used.
        toolbar.setTitle(filePath.substring(filePath.lastIndexOf("/")+1));
        ActionBar actionbar;
        if(getActivity()==null) return;

        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        actionbar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if(actionbar==null) return;
        // The up arrow comes back as android.R.id.home in onOptionsItemSelected.
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setHomeButtonEnabled(true);
    }

    /**
     * Runs once per submitted password: the first submission turns NO_PASSWORD into
     * PASSWORD_REQUESTED and the second gives INCORRECT_PASSWORD, which then stays; PASSWORD_VALID
     * is left unchanged.
     */
    private void updatePasswordState() {
        if(passwordState == PasswordState.INCORRECT_PASSWORD){
            // Already updated
            return;
        } else if(passwordState == PasswordState.NO_PASSWORD){
            passwordState = PasswordState.PASSWORD_REQUESTED;
        } else if(passwordState == PasswordState.PASSWORD_REQUESTED){
            passwordState = PasswordState.INCORRECT_PASSWORD;
        }
    }

}
