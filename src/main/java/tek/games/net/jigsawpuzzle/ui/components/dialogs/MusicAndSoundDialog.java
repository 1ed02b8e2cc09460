/*
 * Lets the player pick one of four background tracks and turn music, sound effects and vibration
 * on or off, saving each choice in PreferenceStore. setupViews pairs each control with a string
 * value in OptionItem lists. bindOptions highlights the stored value in gold and the others in
 * white, and wires taps through attachClickHandler to a listener for each group. Those group
 * listeners store the tapped value, play a click sound and, for music, notify the dialog's
 * MusicSoundDialogListener. Every close sends onMusicSelected(null), and release drops the
 * listener and empties the lists.
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import app.audio.SoundManager;
import app.util.PreferenceStore;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

public class MusicAndSoundDialog extends BaseDialog {

    public interface MusicSoundDialogListener {
        void onMusicSelected(String musicPath);

        void onMusicToggled();
    }

    /**
     * fromUser is false for the initial call from bindOptions and true for taps.
     */
    public interface OptionSelectListener {
        void onOptionSelected(MusicAndSoundDialog.OptionItem option, boolean fromUser);
    }

    /**
     * Pairs a control with the value stored when it is chosen: a track name, or the text "true" or
     * "false".
     */
    public class OptionItem {
        OptionItem(View control, String value) {
            this.view = control;
            this.value = value;
        }

        private View view;

        View getView() {
            return view;
        }

        private String value;

        String getValue() {
            return value;
        }
    }

    /**
     * Read in the constructor before setupViews, because setupMusicSelection uses it to pick the
     * initial highlight.
     */
    private String selectedMusicPath;
    private String defaultMusicPath = "music_game_background_1";
    private LinearLayout backgroundHolder;
    private CompositeButton closeButton;
    private LabelView musicItem1;
    private LabelView musicItem2;
    private LabelView musicItem3;
    private LabelView musicItem4;

    private LabelView musicOnLabel;
    private LabelView musicOffLabel;

    private LabelView soundOnLabel;
    private LabelView soundOffLabel;

    private LabelView vibrationOnLabel;
    private LabelView vibrationOffLabel;
    private MusicSoundDialogListener listener;
    private List<OptionItem> musicOptions;
    private List<OptionItem> musicToggleOptions;
    private List<OptionItem> soundOptions;
    private List<OptionItem> vibrationOptions;

    public MusicAndSoundDialog(Context context, MusicSoundDialogListener listener) {
        super(context, R.layout.dialog_music_and_sound_selection, 250L, false, true);
        selectedMusicPath = PreferenceStore.getInstance(context).getString("board_background_music_path", defaultMusicPath);
        this.listener = listener;
        setupViews();
    }

    /**
     * Dims the track holder to 0.7 alpha and disables the four track views while music is off; it
     * iterates musicOptions, so that list must already be filled.
     */
    private void setMusicEnabled(boolean isMusicEnabled){
        if(isMusicEnabled){
            backgroundHolder.setAlpha(1.0f);
        }else{
            backgroundHolder.setAlpha(0.7f);
        }

        for (OptionItem option : musicOptions) {
            option.getView().setEnabled(isMusicEnabled);
        }
    }

    private void setupViews() {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.width = (int) getContext().getResources().getDimension(R.dimen.music_sound_dialog_width_dp);

        getWindow().setAttributes(layoutParams);

        closeButton = (CompositeButton) findViewById(R.id.btnClose);
        backgroundHolder = (LinearLayout) findViewById(R.id.backgroundMusicSelectionHolder);
        musicItem1 = (LabelView) findViewById(R.id.btnMusicItem1);
        musicItem2 = (LabelView) findViewById(R.id.btnMusicItem2);
        musicItem3 = (LabelView) findViewById(R.id.btnMusicItem3);
        musicItem4 = (LabelView) findViewById(R.id.btnMusicItem4);

        musicOnLabel = (LabelView) findViewById(R.id.btnMusicOn);
        musicOffLabel = (LabelView) findViewById(R.id.btnMusicOff);

        soundOnLabel = (LabelView) findViewById(R.id.btnSoundEffectsOn);
        soundOffLabel = (LabelView) findViewById(R.id.btnSoundEffectsOff);

        vibrationOnLabel = (LabelView) findViewById(R.id.btnVibrationOn);
        vibrationOffLabel = (LabelView) findViewById(R.id.btnVibrationOff);


        // The lists must be filled before the setup calls below, which bind and iterate them.
        musicOptions = new ArrayList<>();

        musicToggleOptions = new ArrayList<>();
        soundOptions = new ArrayList<>();
        vibrationOptions = new ArrayList<>();

        // Each value is the string saved under "board_background_music_path" and passed to
        // onMusicSelected when its track is tapped.
        musicOptions.add(new MusicAndSoundDialog.OptionItem(musicItem1, "music_game_background_1"));
        musicOptions.add(new MusicAndSoundDialog.OptionItem(musicItem2, "music_game_background_2"));
        musicOptions.add(new MusicAndSoundDialog.OptionItem(musicItem3, "music_game_background_3"));
        musicOptions.add(new MusicAndSoundDialog.OptionItem(musicItem4, "music_game_background_4"));

        // Toggle values match what String.valueOf gives for the stored flag and what
        // Boolean.parseBoolean reads back, so bindOptions can compare them.
        musicToggleOptions.add(new MusicAndSoundDialog.OptionItem(musicOnLabel, "true"));
        musicToggleOptions.add(new MusicAndSoundDialog.OptionItem(musicOffLabel, "false"));

        soundOptions.add(new MusicAndSoundDialog.OptionItem(soundOnLabel, "true"));
        soundOptions.add(new MusicAndSoundDialog.OptionItem(soundOffLabel, "false"));

        vibrationOptions.add(new MusicAndSoundDialog.OptionItem(vibrationOnLabel, "true"));
        vibrationOptions.add(new MusicAndSoundDialog.OptionItem(vibrationOffLabel, "false"));

        setupMusicSelection();
        setupMusicToggle();
        setupSoundToggle();
        setupVibrationToggle();

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close uses cancel, which also reports onMusicSelected(null).
                cancel();
            }
        });

    }

    private void setupMusicToggle() {
        MusicAndSoundDialog.OptionSelectListener optionListener = new MusicAndSoundDialog.OptionSelectListener() {
            @Override
            public void onOptionSelected(MusicAndSoundDialog.OptionItem option, boolean fromUser) {

                // Only taps act here, and only while a dialog listener is set, so the initial
                // bindOptions call and any tap after release store nothing.
                if (fromUser && listener != null) {
                    boolean isMusicOn = Boolean.parseBoolean(option.getValue());
                    // The tapped option's value is stored, and setMusicEnabled then gets that state.
                    PreferenceStore.getInstance(getContext()).putString("isInGameBackgroundMusicOn", option.getValue());
                    SoundManager.getInstance(getContext()).playSound("button_click", 25L);
                    listener.onMusicToggled();

                    setMusicEnabled(isMusicOn);
                }
            }
        };

        // Defaults to on when nothing is stored; the flag is turned into "true" or "false" to
        // match an option value, and setMusicEnabled then applies the dimmed or full state.
        boolean isMusicOn = PreferenceStore.getInstance(getContext()).getBoolean("isInGameBackgroundMusicOn", true);
        bindOptions(musicToggleOptions, optionListener, String.valueOf(isMusicOn));
        setMusicEnabled(isMusicOn);
    }

    private void setupMusicSelection() {
        MusicAndSoundDialog.OptionSelectListener optionListener = new MusicAndSoundDialog.OptionSelectListener() {
            @Override
            public void onOptionSelected(MusicAndSoundDialog.OptionItem option, boolean fromUser) {

                if (fromUser && listener != null) {


                    // Stores the track name and passes it on; attachClickHandler has already moved
                    // the highlight before this runs.
                    PreferenceStore.getInstance(getContext()).putString("board_background_music_path", option.value);
                    SoundManager.getInstance(getContext()).playSound("button_click", 25L);
                    listener.onMusicSelected(option.value);


                }
            }
        };
        // A stored path that matches no track leaves the first track highlighted.
        bindOptions(musicOptions, optionListener, selectedMusicPath);
    }


    private void setupSoundToggle() {
        MusicAndSoundDialog.OptionSelectListener optionListener = new MusicAndSoundDialog.OptionSelectListener() {
            @Override
            public void onOptionSelected(MusicAndSoundDialog.OptionItem option, boolean fromUser) {
                if (fromUser && listener != null) {
                    // Same as the music toggle, but without notifying the listener.
                    PreferenceStore.getInstance(getContext()).putString("isInGameSoundEffectsOn", option.getValue());
                    SoundManager.getInstance(getContext()).playSound("button_click", 25L);
                }
            }
        };

        // A missing value reads as on, so the On option is highlighted the first time.
        boolean isSoundOn = PreferenceStore.getInstance(getContext()).getBoolean("isInGameSoundEffectsOn", true);
        bindOptions(soundOptions, optionListener, String.valueOf(isSoundOn));
    }

    private void setupVibrationToggle() {
        MusicAndSoundDialog.OptionSelectListener optionListener = new MusicAndSoundDialog.OptionSelectListener() {
            @Override
            public void onOptionSelected(MusicAndSoundDialog.OptionItem option, boolean fromUser) {
                if (fromUser && listener != null) {

                    PreferenceStore.getInstance(getContext()).putString("isInGameVibrationEffectsOn", option.getValue());
                    SoundManager.getInstance(getContext()).playSound("button_click", 25L);
                }
            }
        };

        boolean isVibrationOn = PreferenceStore.getInstance(getContext()).getBoolean("isInGameVibrationEffectsOn", true);
        bindOptions(vibrationOptions, optionListener, String.valueOf(isVibrationOn));
    }


    @Override
    public void cancel() {
        // Like dismiss, this closes through super.dismiss and then reports onMusicSelected(null).
        super.dismiss();

        if (listener != null) {
            listener.onMusicSelected(null);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // A null path is sent on every close, so receivers of onMusicSelected must accept null.
        if (listener != null) {
            listener.onMusicSelected(null);
        }
    }

    /**
     * Drops the listener and the option lists when the screen goes away.
     */
    public void release() {
        // Clearing the lists also empties the ones captured by the click handlers, so later taps
        // move no highlight and, with the listener gone, store nothing.
        listener = null;
        musicOptions.clear();
        musicToggleOptions.clear();
        soundOptions.clear();
        vibrationOptions.clear();
    }

    public void onShown() {

    }

    private void bindOptions(List<OptionItem> options, MusicAndSoundDialog.OptionSelectListener optionListener, String selectedOptionValue) {

        // A null or empty list is skipped, with no highlight and no initial callback.
        if (options != null && options.size() > 0) {

            // Falls back to the first option when no value matches; if several match, the last one
            // wins.
            int selectedItem = 0;


            for (int i = 0; i < options.size(); i++) {
                options.get(i).getView().setSelected(false);

                // Case-insensitive, so a stored "TRUE" selects the "true" option.
                if (options.get(i).getValue().equalsIgnoreCase(selectedOptionValue)) {
                    selectedItem = i;
                }

                if (options.get(i).getView() instanceof LabelView)
                    ((LabelView) options.get(i).getView()).setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
                if (options.get(i).getView() instanceof CompositeButton)
                    ((CompositeButton) options.get(i).getView()).setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
                // setOnClickListener replaces any earlier handler on the same view, so binding
                // again does not stack handlers.
                attachClickHandler(options.get(i), options, optionListener);
            }

            options.get(selectedItem).getView().setSelected(true);
            if (options.get(selectedItem).getView() instanceof LabelView)
                ((LabelView) options.get(selectedItem).getView()).setTextColor(ContextCompat.getColor(getContext(), R.color.colorGold));
            if (options.get(selectedItem).getView() instanceof CompositeButton)
                ((CompositeButton) options.get(selectedItem).getView()).setTextColor(ContextCompat.getColor(getContext(), R.color.colorGold));

            if (optionListener != null) {
                // Initial callback with fromUser false; every group listener in this class ignores
                // it.
                optionListener.onOptionSelected(options.get(selectedItem), false);
            }

        }
    }

    /**
     * Makes a tap select exactly one option in its group. The tapped item, found by reference,
     * turns selected and gold, and every other item turns unselected and white. The group listener
     * then gets the item with fromUser true.
     */
    private void attachClickHandler(final OptionItem item, final List<OptionItem> allOptions, final MusicAndSoundDialog.OptionSelectListener optionListener) {

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < allOptions.size(); i++) {
                    if (allOptions.get(i) == item) {
                        allOptions.get(i).getView().setSelected(true);
                        if (allOptions.get(i).getView() instanceof LabelView)
                            ((LabelView) allOptions.get(i).getView()).setTextColor(ContextCompat.getColor(getContext(), R.color.colorGold));
                        if (allOptions.get(i).getView() instanceof CompositeButton)
                            ((CompositeButton) allOptions.get(i).getView()).setTextColor(ContextCompat.getColor(getContext(), R.color.colorGold));
                    } else {
                        allOptions.get(i).getView().setSelected(false);
                        if (allOptions.get(i).getView() instanceof LabelView)
                            ((LabelView) allOptions.get(i).getView()).setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
                        if (allOptions.get(i).getView() instanceof CompositeButton)
                            ((CompositeButton) allOptions.get(i).getView()).setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
                    }
                }

                if (optionListener != null) {
                    optionListener.onOptionSelected(item, true);
                }
            }
        };

        // wrap-content buttons also react to taps on their surrounding row
        if (item.getView() instanceof CompositeButton && item.getView().getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT && item.getView().getParent() != null && item.getView().getParent() instanceof LinearLayout) {
            ((LinearLayout) item.getView().getParent()).setOnClickListener(clickListener);
        }

        // The view's own listener is set in every case, so the item reacts to taps whether or not
        // its row does.
        item.getView().setOnClickListener(clickListener);
    }
}
