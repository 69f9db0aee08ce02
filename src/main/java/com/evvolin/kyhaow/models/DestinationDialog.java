package com.evvolin.kyhaow.models;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvolin.kyhaow.PlacesAutoCompleteAdapter;
import com.evvolin.kyhaow.PositionInverse;
import com.evvolin.kyhaow.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe dialogue personnalisé pour demander la destination.
 */
public class DestinationDialog extends Dialog {

    /**
     * Le context de l'activité.
     */
    private Context m_Context;

    /**
     * Le textview pour proposer des recherches selon ce qui est entré.
     */
    private AutoCompleteTextView m_AutocompleteTextView;

    /**
     * Autocompletion place.
     */
    private PlacesAutoCompleteAdapter placesAutoComplete;

    /**
     * L'image affichée à côté du champ de recherche.
     */
    private ImageView m_ImageView;

    /**
     * Le progress bar à updater
     */
    private ProgressBar m_BarreDeProgression;

    /**
     * Le thread qui update le progress bar
     */
    private Thread m_ThreadProgressBar;

    /**
     * Le boolean pour signifier que l'usager a décidé de choisir une destination
     */
    private boolean m_UserWantsToChooseDestination;

    /**
     * Le bouton pour confirmer/cancel le choix de destination
     */
    private Button m_Button;

    /**
     * Le temps qu'on est willing à attendre l'usager
     */
    protected static final int TIMER_RUNTIME = 3000;

    /**
     * L'object qui représente l'addresse de destination à transformer en position
     */
    private PositionInverse m_PositionInverse;

    /**
     * La classe qui intéragit avec la position et l'alarme qui est enclenchée.
     */
    private Position m_PositionManager;

    /**
     * Width de la view
     */
    private int m_ScreenWidth;

    // Place API
    private static final String LOG_TAG = "Kyhaow";

    private static final String PLACES_API_BASE = System.getProperty("places.api.base", "https://maps.googleapis.com/maps/api/place");
    private static final String TYPE_AUTOCOMPLETE = "/autocomplete";
    private static final String OUT_JSON = "/json";

    private static final String API_KEY = "YOUR_PLACES_API_KEY";

    /**
     * La liste des résultats provenant de l'autocomplétion
     */
    private ArrayList<String> m_ResultList;

    /**
     * Constructeur
     * @param _context le context de l'activité
     * @param _width de l'écran du user
     * @param _height de l'écran du user
     */
    public DestinationDialog(Context _context, int _width, int _height) {
        super(_context);

        m_Context=_context;
        m_ScreenWidth = _width;

        // The theme is set before setContentView so the layout is inflated with it.
        getContext().setTheme(R.style.ThemeDialogueDestination);
        setContentView(R.layout.destination_dialog);
        // Starts centered at 4/5 of the given width, e.g. 1080 px gives 864 px.
        centerDialog();
        // Neither the back key nor an outside touch can close the dialog. It closes only through
        // the button or the timer, and both go through dismissDestinationDialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        m_AutocompleteTextView = (AutoCompleteTextView)findViewById(R.id.dialog_autocomplete);
        m_ImageView = (ImageView)findViewById(R.id.dialogue_destination_imageview);
        m_BarreDeProgression = (ProgressBar)findViewById(R.id.dialogue_destination_progress_bar);
        m_Button = (Button)findViewById(R.id.dialogue_destination_bouton);

        // Set font
        Typeface custom_font = Typeface.createFromAsset(m_Context.getAssets(), "Neou-Bold.ttf");
        m_AutocompleteTextView.setTypeface(custom_font);

        /* L'image prend la même hauteur que le champ de recherche */
        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)m_ImageView.getLayoutParams();
        // Copies the field's declared layout height, which may be a size constant such as
        // wrap_content rather than a pixel count.
        llp.height = findViewById(R.id.dialog_autocomplete).getLayoutParams().height;
        m_ImageView.setLayoutParams(llp);

        // Quand on clique sur le Button, le dialogue disparait
        m_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cacher Clavier
                dismissDestinationDialog();

            }
        });

        // Set la valeure maximal du progress bar et le temps que le dialogue stay
        m_BarreDeProgression.setMax(TIMER_RUNTIME);
        m_UserWantsToChooseDestination = false;

        // Auto Complete Text View Configuration
        placesAutoComplete = new PlacesAutoCompleteAdapter(m_Context, R.layout.custom_place_selector);
        placesAutoComplete.setParent(this);
        m_AutocompleteTextView.setAdapter(placesAutoComplete);
        m_AutocompleteTextView.setDropDownBackgroundResource(R.drawable.custom_dropdown_background);

        m_UserWantsToChooseDestination = false;

        // On repart le progress bar à 0
        m_BarreDeProgression.setProgress(0);

        // Quand appuie sur Enter ou le bouton "done" from keyboard
        m_AutocompleteTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // A hardware Enter arrives with a KeyEvent, while the IME "done" action may arrive
                // with event null, hence the null check before getKeyCode().
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                    // Hide Keyboard
                    hideSoftKeyboard();

                    // Select First in list
                    if(m_ResultList != null && !m_ResultList.isEmpty()) {
                        // The typed text is replaced by the first suggestion of the most recent
                        // autocomplete response, if there is one, before the address is looked up.
                        m_AutocompleteTextView.setText(m_ResultList.get(0));
                    }
                    m_AutocompleteTextView.dismissDropDown();
                    m_AutocompleteTextView.setSelection(m_AutocompleteTextView.getText().length());

                    // Get position from the address
                    getDestination();

                    centerDialog();
                }

                // Returning false leaves the action unconsumed, so the default editor handling
                // still runs.
                return false;
            }
        });

        m_AutocompleteTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {

                // Le texte du bouton dépend si le champ est vide ou non
                if(m_AutocompleteTextView.getText().length() == 0) {
                    // An empty field shows the close label and any text shows the OK label. Both
                    // go through dismissDestinationDialog, where an empty field clears the
                    // destination.
                    m_Button.setText(m_Context.getResources().getString(R.string.dialogue_destination_bouton_fermer));
                }
                else {
                    m_Button.setText(m_Context.getResources().getString(R.string.dialogue_destination_bouton_ok));
                }

            }
        });

        // When item is selected
        m_AutocompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Close Keyboard & Show chosen destination
                hideSoftKeyboard();

                // Select the tapped suggestion
                if(m_ResultList != null && !m_ResultList.isEmpty()) {
                    m_AutocompleteTextView.setText(placesAutoComplete.getItem(position));
                }
                m_AutocompleteTextView.dismissDropDown();
                m_AutocompleteTextView.setSelection(m_AutocompleteTextView.getText().length());

                // Get position from the address
                getDestination();

                centerDialog();
            }
        });

        m_AutocompleteTextView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                // onTouch fires for every motion event of a gesture (down, move, up), so these
                // steps repeat for each one. Only ACTION_DOWN opens the keyboard.
                moveToTop();

                // On remplit le progress bar au maximum
                m_BarreDeProgression.setProgress(TIMER_RUNTIME);

                // Dès qu'on touche à l'écran, il disparait
                m_ImageView.setVisibility(View.GONE);

                // set un boolean pour que le dialog disparaisse pas
                m_UserWantsToChooseDestination = true;

                // Le searchView prend le focus du clavier
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Gain Focus
                    m_AutocompleteTextView.requestFocus();

                    // toggleSoftInput flips the keyboard state, so it is called only on
                    // ACTION_DOWN. Calling it on every event of a tap would show the keyboard and
                    // then hide it.
                    InputMethodManager imm = (InputMethodManager)m_Context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }

                // Returning false lets the field still handle the touch itself, e.g. placing the
                // cursor.
                return false;
            }
        });

    }

    /**
     * Update le progress bar
     * @param i le temps écoulé
     */
    public void updateProgress(int i){
        if(null!=m_BarreDeProgression){

            // La valeure à display est un int entre 0 et max
            int d = (m_BarreDeProgression.getMax()*i)/TIMER_RUNTIME;
            // The max is TIMER_RUNTIME, so d equals i, e.g. i = 1500 gives 1500. Multiplying
            // before dividing keeps integer division from truncating early.
            m_BarreDeProgression.setProgress(d);
        }
    }

    /**
     * Get la position inversée à partir de l'addresse du search view
     */
    public PositionInverse getPositionInverse(){
        return m_PositionInverse;
    }

    /**
     * Chercher la position correspondant à l'adresse dans le search view
     */
    public void getDestination() {

        // Each lookup builds a new PositionInverse. dismissDestinationDialog arms the proximity
        // alert from its latitude and longitude.
        m_PositionInverse = new PositionInverse(m_Context);
        m_PositionInverse.setAddressName(m_AutocompleteTextView.getText().toString());

    }

    /**
     * Afficher le dialogue
     */
    public void showDialog() {

        // Si j'avais une destination setté, je la met
        if(m_PositionInverse != null && !m_PositionInverse.getAddress().equals("")) {
            // Restores the last chosen address. getAddress() must not return null, since equals is
            // called on its result.
            m_AutocompleteTextView.setText(m_PositionInverse.getAddress());
            m_AutocompleteTextView.setSelection(m_AutocompleteTextView.getText().length());
            m_AutocompleteTextView.dismissDropDown();
        }

        // Start lengthening the progress bar in a new thread
        m_ThreadProgressBar = new Thread() {
            @Override
            public void run() {

                try {

                    int waited = 0;

                    // Wake up every 40 ms
                    while ((!m_UserWantsToChooseDestination) && (waited < TIMER_RUNTIME)) {

                        // Each turn sleeps TIMER_RUNTIME/75 = 40 ms but adds only
                        // TIMER_RUNTIME/120 = 25 to waited. It therefore takes 120 turns, about
                        // 4.8 s, before waited reaches 3000 and the dialog closes.
                        sleep(TIMER_RUNTIME/75);

                        // A touch during the sleep ends the thread here without posting the
                        // dismiss, so the timer does not close the dialog after that.
                        if(m_UserWantsToChooseDestination) return;

                        waited += (TIMER_RUNTIME/120);

                        // Update progress bar
                        updateProgress(waited);
                    }

                    // When time is up, dismiss the dialog on the main thread
                    Handler mainHandler = new Handler(m_Context.getMainLooper());

                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            dismissDestinationDialog();
                        }
                    };

                    // The dismiss touches views and the window, so it is posted to the main looper
                    // rather than run on this thread.
                    mainHandler.post(myRunnable);
                }
                catch (InterruptedException ignored) {}
            }
        };
        m_ThreadProgressBar.start();

        // Display
        show();
    }

    /*
     * Si le thread finit son cycle ou que l'usager force la fermeture
     */
    public void dismissDestinationDialog() {

        // Le progress bar s'arrete avant de dismisser
        hideSoftKeyboard();
        // reset() runs before the proximity alert is armed. With an empty field it nulls
        // m_PositionInverse, so closing with no text never creates a Position.
        reset();

        // Typed text that was not looked up yet (no Enter, no pick) is looked up now.
        String typed = m_AutocompleteTextView.getText().toString();
        if(typed.length() > 0 && (m_PositionInverse == null || !m_PositionInverse.getAddress().equals(typed))) {
            getDestination();
        }

        // Si je détiens déjà une position j'assigne (Find Destination)
        if(m_PositionInverse != null) {
            // L'usager a choisi une destination, on enclenche l'alerte de proximité.
            m_PositionManager = new Position(m_Context, m_PositionInverse.getLatitude(), m_PositionInverse.getLongitude());
        }

        // Reset Thread progress bar
        m_ThreadProgressBar.interrupt();
        // The interrupt above wakes the sleep with InterruptedException, which the thread catches
        // and then exits without posting a second dismiss.
        // An unstarted thread keeps the field non-null, so the next interrupt() call has a target.
        // Interrupting it has no effect.
        m_ThreadProgressBar = new Thread();

        // Dismiss
        this.dismiss();
    }

    public void reset() {

        // Reset user boolean
        m_UserWantsToChooseDestination = false;

        // Reset Value
        if(m_AutocompleteTextView.getText().length() == 0) {
            // Non-empty text keeps the current m_PositionInverse, which may come from an earlier
            // lookup.
            m_PositionInverse = null;
        }

        // On repart le progress bar à 0
        m_BarreDeProgression.setProgress(0);
        m_BarreDeProgression.setVisibility(View.VISIBLE);
        m_ImageView.setVisibility(View.VISIBLE);

        centerDialog();
    }

    /**
     * When app was killed
     */
    public void kill() {
        // L'alarme est enlevée (Quand l'application est close)
        if(m_PositionManager != null) {
            // The proximity alert stays registered after the dialog closes, until this runs.
            m_PositionManager.removePositionUpdates();
        }
    }

    /**
     * Centrer le dialog
     */
    public void centerDialog(){
        WindowManager.LayoutParams wlp = getWindow().getAttributes();
        wlp.gravity = Gravity.CENTER;
        wlp.width = m_ScreenWidth*4/5;
        getWindow().setAttributes(wlp);
    }

    /**
     * Déplacer le dialog en haut de l'écran
     */
    public void moveToTop(){
        WindowManager.LayoutParams wlp = getWindow().getAttributes();
        wlp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // Moves the dialog to the top at 95% of the width, e.g. 1080 px gives 1026 px.
        wlp.width = m_ScreenWidth*95/100;
        getWindow().setAttributes(wlp);
    }

    /**
     * Search for place according to query (Place API)
     *
     * @param input
     * @return
     */
    public ArrayList<String> autocomplete(String input) {

        // Returns null when the URL or connection fails, or when the response is not a JSON object
        // holding predictions. If reading a description fails, the partial list is returned
        // instead.
        ArrayList<String> resultList = null;

        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();

        // This does blocking network I/O on the calling thread, so it must not run on the main
        // thread, where Android throws NetworkOnMainThreadException.
        try {

            // The two-letter code of the device's country; with no country, places in any country.
            String country = Locale.getDefault().getCountry().toLowerCase(Locale.ROOT);
            String comp = country.isEmpty() ? "" : "&components=country:" + country;
            // The query is URL-encoded so spaces and '&' do not break the query string, e.g. "Rue
            // A & B" becomes "Rue+A+%26+B".
            String inputComp = "&input=" + URLEncoder.encode(input, "utf8");

            URL url = new URL(PLACES_API_BASE + TYPE_AUTOCOMPLETE + OUT_JSON + "?sensor=false&key=" + API_KEY + comp + inputComp);

            // Open Connection
            conn = (HttpURLConnection) url.openConnection();

            // Read Incoming flux of data; the reader and the stream are closed after.
            try (InputStreamReader in = new InputStreamReader(conn.getInputStream())) {

                // Load the results into a StringBuilder
                int read;
                char[] buff = new char[1024];
                // Reads up to 1024 chars per call until read() returns -1 at the end of the stream.
                while ((read = in.read(buff)) != -1) {
                    jsonResults.append(buff, 0, read);
                }
            }
        }
        catch (MalformedURLException e) {
            Log.e(LOG_TAG, "Error processing Places API URL", e);
            return resultList;
        }
        catch (IOException e) {
            Log.e(LOG_TAG, "Error connecting to Places API", e);
            return resultList;
        } finally {
            // The connection is released on success and on both error paths.
            if (conn != null) {
                conn.disconnect();
            }
        }

        try {
            // Create a JSON object hierarchy from the results
            JSONObject jsonObj = new JSONObject(jsonResults.toString());

            JSONArray predsJsonArray = jsonObj.getJSONArray("predictions");

            // Extract the Place descriptions from the results
            resultList = new ArrayList<>(predsJsonArray.length());

            for (int i = 0; i < predsJsonArray.length(); i++) {
                resultList.add(predsJsonArray.getJSONObject(i).getString("description"));
            }

            // m_ResultList is replaced only after every description has been parsed, so the Enter
            // handler never sees a partial list. The adapter takes the list when it publishes it.
            m_ResultList = resultList;
        }
        catch (JSONException e) {
            Log.e(LOG_TAG, "Cannot process JSON results", e);
        }

        return resultList;
    }

    public void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) m_Context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(m_AutocompleteTextView.getWindowToken(), 0);
    }

}
