package com.evvolin.kyhaow.models;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.evvolin.kyhaow.R;

/**
 * Dialog with a title, an HTML body shown in a WebView, and a single button that dismisses it by
 * default.
 */
public class KyhaowDialog extends Dialog {

    /**
     * Le titre du dialogue
     */
    private TextView m_DialogTitle;

    /**
     * Le texte du dialogue
     */
    private WebView m_DialogText;

    /**
     * Le bouton du dialogue
     */
    private Button m_DialogButton;
    
    /**
     * Constructeur
     * @param _context le context de l'activité
     * @param _width de l'écran du user
     * @param _height de l'écran du user
     */
    public KyhaowDialog(Context _context, int _width, int _height) {

        super(_context);
        getContext().setTheme(R.style.ThemeDialogueMiseEnGarde);
        setContentView(R.layout.kyhaow_dialog);

        // Largeur du dialogue
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Width is 4/5 of the given width, e.g. 1080 px gives 864 px. The height argument is not
        // used.
        lp.width = _width*4/5;
        getWindow().setAttributes(lp);

        m_DialogTitle = (TextView)findViewById(R.id.kyhaow_dialog_title);
        m_DialogText = (WebView)findViewById(R.id.kyhaow_dialog_text);
        m_DialogButton = (Button)findViewById(R.id.kyhaow_dialog_button);

        m_DialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Assigner le titre via un String
     * @param _title le titre souhaité
     */
    public void setTitle(String _title) {
        // This overloads Dialog.setTitle(CharSequence) rather than overriding it. A call with a
        // CharSequence argument goes to the base method, not to this view.
        m_DialogTitle.setText(_title);
    }

    /**
     * Assigner le texte via le String
     * @param _text le texte souhaité
     */
    public void setText(String _text) {
        // Alignement justifié
        String htmlText = "<html><body style='text-align:justify'>"+_text+"</body></Html >";
        // _text is inserted without escaping, so any markup in it is rendered. A literal '<' or
        // '&' must be escaped by the caller.
        m_DialogText.loadData(htmlText, "text/html; charset=utf-8", null);
    }

    /**
     * Assigner la method à associer à l'action d'appuyer sur le bouton
     * @param _listener fonction voulue.
     */
    public void setButtonOnClickListener(View.OnClickListener _listener) {
        // Replaces the default listener, so the button no longer closes the dialog on its own. The
        // given listener must call dismiss() if it should.
        m_DialogButton.setOnClickListener(_listener);
    }

}
