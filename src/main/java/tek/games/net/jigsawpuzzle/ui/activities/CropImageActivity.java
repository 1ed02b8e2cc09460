/*
 * Lets the user take a photo with the camera or pick one from the gallery, then rotate, flip and
 * zoom it in a cropper before paying coins to turn it into a user-made puzzle. onCreate hands the
 * intent extras to readIntentExtras, which binds the views and launches the picker or camera;
 * onActivityResult then loads the returned image into the cropper. The select button opens the
 * purchase dialog, and a confirmed purchase runs buildPuzzle. Its cropAndSave callback stores the
 * new StoreItem, shows the ready panel and opens the ready dialog, whose listener starts
 * PuzzlePlayActivity. Most failures along this path simply finish the activity.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.FileProvider;

import com.wang.avi.AVLoadingIndicatorView;

import app.puzzle.data.PuzzleListDatabase;
import app.puzzle.data.StoreItem;
import app.util.AppUtils;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.base.BaseActivity;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.NewGameDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.PurchaseDialog;
import tek.games.net.jigsawpuzzle.ui.components.imageCropper.CropperImageView;

public class CropImageActivity extends BaseActivity {
    /**
     * Request codes that tell onActivityResult which launcher returned; they only need to differ
     * from each other.
     */
    private static final int ACTIVITY_REQUEST_CODE_GALLERY = 24186;
    private static final int ACTIVITY_REQUEST_CODE_CAMERA = 45236;

    private CropperImageView cropper;
    private CompositeButton rotateRightButton;
    private CompositeButton rotateLeftButton;
    private CompositeButton flipHorizontalButton;
    private CompositeButton flipVerticalButton;
    private CompositeButton zoomInButton;
    private CompositeButton zoomOutButton;
    private CompositeButton selectButton;
    private CompositeButton cancelButton;
    private CompositeButton cancelAltButton;

    CompositeButton playNowButton;
    private LabelView priceTag;
    LinearLayout priceHolder;

    RelativeLayout postPurchasePanel;
    RelativeLayout prePurchasePanel;
    private AVLoadingIndicatorView loadingIndicator;
    private NewGameDialog readyDialog;
    private PurchaseDialog buildDialog;
    /**
     * Set by the rotate and flip handlers before an asynchronous cropper operation and cleared in
     * its callback, so only one of those four transforms runs at a time.
     */
    private boolean busy = false;

    /**
     * Static flag set when launching the gallery chooser throws SecurityException; nothing in this
     * class ever clears it.
     */
    public static boolean galleryAccessDenied = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the base activity is not ready, no layout is set and no picker is launched.
        if (!isReady()) {
            return;
        }

        setContentView(R.layout.activity_crop_image);
        setHeaderTitle(R.string.build_your_own);
        setHeaderIcon(R.drawable.ic_bookmark_border_white_48dp);
        setHeaderStyle(0);

        // Without extras there is no image source, price or UUID to work with, so the activity
        // closes at once.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            readIntentExtras(extras);
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the camera output file rebuilt from the "imageUUID" extra before the cropper is
        // released and the base class tears down.
        AppUtils.deleteRecursively(getImageFilePath());
        releaseCropper();
        super.onDestroy();
    }

    private void releaseCropper() {
        if (cropper != null) {
            cropper.release();
        }
    }

    /**
     * The camera output, its reload in onActivityResult and the cleanup in onDestroy each rebuild
     * this path from the "imageUUID" extra, which readIntentExtras sets when it is missing, so
     * they point at the same file.
     */
    private String getImageFilePath() {
        String imagePath = null;
        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // The random default applies only when the extra is absent; since readIntentExtras
                // stores the UUID back into the intent, repeated calls give the same name, e.g.
                // "abc" becomes "<pictures dir>/abc.jpg".
                String imageUUID = extras.getString("imageUUID", UUID.randomUUID().toString());

                //First try to use the application-specific external folder
                File myFilesDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

                //If, for some reason this fails, try using the more general pictures directory
                if (myFilesDir == null) {
                    myFilesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                }

                //If this fails, try using the storage directory itself
                if (myFilesDir == null) {
                    myFilesDir = Environment.getExternalStorageDirectory();
                }

                if (myFilesDir != null) {
                    imagePath = myFilesDir.toString() + "/" + imageUUID + ".jpg";
                }
            }
        } catch (Exception ex) {
            // Errors are swallowed, so the path stays null and callers treat that as failure:
            // getImageFileUri returns null and the camera branch finishes.
            AppUtils.getExceptionMessage(ex);
        }
        return imagePath;
    }

    private Uri getImageFileUri() {
        Uri imageUri = null;
        String imagePath = getImageFilePath();
        if (imagePath != null) {
            // The authority string must match a FileProvider declared for the app, and the file
            // must lie under one of its configured roots, otherwise getUriForFile throws
            // IllegalArgumentException.
            imageUri = FileProvider.getUriForFile(this,
                    "tek.games.net.jigsawpuzzle.provider", new File(imagePath));
        }
        return imageUri;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Any result other than RESULT_OK, for example the user backing out of the picker,
            // leaves nothing to crop, so the activity closes.
            if (resultCode == Activity.RESULT_OK) {
                switch (requestCode) {

                    case ACTIVITY_REQUEST_CODE_GALLERY:
                        if (data != null) {
                            if (!loadImageUri(data.getData())) {
                                finish();
                            }
                        } else {
                            finish();
                        }
                        break;

                    case ACTIVITY_REQUEST_CODE_CAMERA:
                        // The camera result intent is not read; the photo was written to the
                        // EXTRA_OUTPUT URI, which is rebuilt here from the same UUID.
                        if (!loadImageUri(getImageFileUri())) {
                            finish();
                        }
                        break;
                }
            } else {
                finish();
            }
        } catch (Exception ex) {
            // Any failure while loading the image also closes the activity.
            AppUtils.getExceptionMessage(ex);
            finish();
        }
    }

    private void readIntentExtras(Bundle extras) {
        try {
            // Defaults apply when extras are missing: source "galleryCrop" and a price of 55.
            String imageSource = extras.getString("imageSource", "galleryCrop");
            String imageUUID = extras.getString("imageUUID", UUID.randomUUID().toString());
            // Writing the UUID back pins it, so getImageFilePath, which would otherwise pick a new
            // random UUID on each call, yields one path for camera output, reload and cleanup.
            getIntent().putExtra("imageUUID", imageUUID);
            int actionPrice = extras.getInt("actionPrice", 55);
            // Views and dialogs are bound before the picker starts so the cropper exists when
            // onActivityResult delivers the image.
            bindViews(imageUUID, actionPrice);
            // Any source value other than "galleryCrop" (case-insensitive) takes the camera
            // branch.
            if (imageSource.equalsIgnoreCase("galleryCrop")) {
                try {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(Intent.createChooser(intent, "Select Picture"),
                            ACTIVITY_REQUEST_CODE_GALLERY);

                    // send analytics data..
                    Bundle bundle = new Bundle();
                    bundle.putString("source", "gallery");
                    AppUtils.logAnalyticsEvent(getApplicationContext(), "build_puzzle", bundle);
                } catch (SecurityException ex) {
                    // Launching the chooser can throw SecurityException; the flag is recorded and
                    // the activity closes.
                    galleryAccessDenied = true;
                    finish();
                }
            } else {

                Bundle bundle = new Bundle();
                bundle.putString("source", "camera");
                AppUtils.logAnalyticsEvent(getApplicationContext(), "build_puzzle", bundle);

                // the captured photo is written to external storage, so it has to be mounted
                boolean isMediaMounted = android.os.Environment.getExternalStorageState().
                        equals(android.os.Environment.MEDIA_MOUNTED);
                // The capture target is built on external storage, so without mounted media there
                // is nowhere to write the photo.
                if (isMediaMounted) {
                    Uri imageFileUri = getImageFileUri();
                    if (imageFileUri != null) {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // EXTRA_OUTPUT makes the camera app write the full image to this content
                        // URI instead of returning it in the result intent.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
                        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_CAMERA);
                    } else {
                        finish();
                    }
                } else {
                    // log debug level event
                    String logMsg = "Storage error, SD card is unavailable!";
                    AppUtils.logDebug("CropImageActivity", logMsg);
                    showToastForDuration(logMsg, 4000L);
                    finish();
                }
            }
        } catch (Exception ex) {
            AppUtils.getExceptionMessage(ex);
            finish();
        }
    }

    private void bindViews(String imageUUID, int actionPrice) {
        try {
            cropper = (CropperImageView) findViewById(R.id.cropperView);
            selectButton = (CompositeButton) findViewById(R.id.btnSelect);
            cancelButton = (CompositeButton) findViewById(R.id.btnCancel);
            rotateRightButton = (CompositeButton) findViewById(R.id.btnRotateCW);
            rotateLeftButton = (CompositeButton) findViewById(R.id.btnRotateCCW);
            zoomInButton = (CompositeButton) findViewById(R.id.btnZoomIn);
            zoomOutButton = (CompositeButton) findViewById(R.id.btnZoomOut);
            playNowButton = (CompositeButton) findViewById(R.id.btnPlayNow);
            cancelAltButton = (CompositeButton) findViewById(R.id.btnCancelAlt);
            flipHorizontalButton = (CompositeButton) findViewById(R.id.btnHorizontalFlip);
            flipVerticalButton = (CompositeButton) findViewById(R.id.btnVerticalFlip);
            priceTag = (LabelView) findViewById(R.id.txtCategoryPriceTag);
            priceHolder = (LinearLayout) findViewById(R.id.pnlCategoryPriceHolder);
            postPurchasePanel = (RelativeLayout) findViewById(R.id.pnlPostPurchaseButtonHolder);
            prePurchasePanel = (RelativeLayout) findViewById(R.id.pnlPrePurchaseButtonHolder);
            // Starts in the pre-purchase state; showReadyStateDelayed swaps the two panels once a
            // puzzle is built.
            postPurchasePanel.setVisibility(View.GONE);
            prePurchasePanel.setVisibility(View.VISIBLE);

            loadingIndicator = (AVLoadingIndicatorView) findViewById(R.id.loadingIndicator);
            loadingIndicator.hide();

            // Rotate and flip handlers share one pattern: ignore taps while busy, disable the
            // tapped button, show the spinner, and undo all three in the cropper callback. If a
            // callback never arrives, busy stays true and blocks all four transforms.
            rotateRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (busy) {
                        return;
                    }
                    playSound(25, "button_click");
                    busy = true;
                    rotateRightButton.setClickable(false);
                    loadingIndicator.show();
                    cropper.rotateClockwise(new ResultCallback() {
                        @Override
                        public void onResult(Object result) {
                            loadingIndicator.hide();
                            rotateRightButton.setClickable(true);
                            busy = false;
                        }
                    });
                }
            });

            rotateLeftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (busy) {
                        return;
                    }
                    playSound(25, "button_click");
                    busy = true;
                    rotateLeftButton.setClickable(false);
                    loadingIndicator.show();
                    cropper.rotateCounterClockwise(new ResultCallback() {
                        @Override
                        public void onResult(Object result) {
                            loadingIndicator.hide();
                            rotateLeftButton.setClickable(true);
                            busy = false;
                        }
                    });
                }
            });

            flipHorizontalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (busy) {
                        return;
                    }
                    playSound(25, "button_click");
                    busy = true;
                    flipHorizontalButton.setClickable(false);
                    loadingIndicator.show();
                    cropper.flipHorizontal(new ResultCallback() {
                        @Override
                        public void onResult(Object result) {
                            loadingIndicator.hide();
                            flipHorizontalButton.setClickable(true);
                            busy = false;
                        }
                    });
                }
            });

            flipVerticalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (busy) {
                        return;
                    }
                    playSound(25, "button_click");
                    busy = true;
                    flipVerticalButton.setClickable(false);
                    loadingIndicator.show();
                    cropper.flipVertical(new ResultCallback() {
                        @Override
                        public void onResult(Object result) {
                            loadingIndicator.hide();
                            flipVerticalButton.setClickable(true);
                            busy = false;
                        }
                    });
                }
            });

            // Zoom is synchronous on the cropper and does not check or set busy.
            zoomInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playSound(25, "button_click");
                    cropper.zoomIn();
                }
            });

            zoomOutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playSound(25, "button_click");
                    cropper.zoomOut();
                }
            });

            selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the purchase dialog with this price; the build itself starts only from
                    // onPurchaseConfirmed.
                    buildDialog.setup(actionPrice, R.string.build_this_puzzle, false);
                    buildDialog.show();

                    // send analytics data..
                    Bundle bundle = new Bundle();
                    // The coin_purchase event is logged when the dialog opens, whether or not the
                    // purchase is confirmed.
                    bundle.putInt("count", actionPrice);
                    bundle.putString("action", "own_puzzle_build");
                    AppUtils.logAnalyticsEvent(getApplicationContext(), "coin_purchase", bundle);
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playSound(25, "button_click");
                    finish();
                }
            });

            cancelAltButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playSound(25, "button_click");
                    finish();
                }
            });

            // A price of zero or less hides the price tag entirely.
            if (actionPrice > 0) {
                priceTag.setText(String.valueOf(actionPrice));
                priceHolder.setVisibility(View.VISIBLE);
            } else {
                priceHolder.setVisibility(View.GONE);
            }

            // Dialogs are created last and capture imageUUID so a confirmed purchase saves under
            // the same name.
            initDialogs(imageUUID);

        } catch (Exception ex) {
            ex.printStackTrace();
            finish();
        }
    }

    private boolean loadImageUri(Uri imageUri) {
        if (imageUri != null) {

            // getPuzzleLayout supplies the grid as [width, height], which the cropper receives
            // before the image; a null URI returns false so the caller finishes.
            int[] dimens = AppUtils.getPuzzleLayout(this);
            int gridWidth = dimens[0];
            int gridHeight = dimens[1];

            cropper.setGridSize(gridWidth, gridHeight);
            cropper.setImageUri(imageUri);
            return true;
        }
        return false;
    }

    private void initDialogs(final String imageUUID) {
        // Runs when the ready dialog confirms a puzzle; everything PuzzlePlayActivity needs is
        // passed as extras, with the item serialised to JSON.
        readyDialog = new NewGameDialog(this, new NewGameDialog.PuzzleReadyListener() {
            @Override
            public void onPuzzleReady(final StoreItem item, final boolean fromHistory, final boolean rotationEnabled, final String metaDataPath, String puzzleImagePath, final String puzzleUUID, final int puzzleCoinAward, final int puzzleStarAward) {

                final Intent intent = new Intent(CropImageActivity.this, PuzzlePlayActivity.class);
                intent.putExtra("puzzleItem", item.toJsonString());
                intent.putExtra("fromHistory", fromHistory);
                intent.putExtra("rotationEnabled", rotationEnabled);
                intent.putExtra("puzzleUUID", puzzleUUID);
                intent.putExtra("metaDataPath", metaDataPath);
                intent.putExtra("puzzleImagePath", puzzleImagePath);
                intent.putExtra("puzzleCoinAward", puzzleCoinAward);
                intent.putExtra("puzzleStarAward", puzzleStarAward);
                // After 300 ms the cropper is released, the play screen started, and this activity
                // closed together with the activities below it sharing its affinity, so Back does
                // not return here.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        releaseCropper();
                        startActivity(intent);
                        overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
                        androidx.core.app.ActivityCompat.finishAffinity(CropImageActivity.this);
                        readyDialog.close(false);
                    }
                }, 300);
            }

            @Override
            public void onCancelled() {
            }
        });

        buildDialog = new PurchaseDialog(this, new PurchaseDialog.PuzzleBuildListener() {

            @Override
            public void onPurchaseConfirmed(final StoreItem storeItem, final int actionPrice) {
                buildPuzzle(imageUUID, actionPrice);
            }

            @Override
            public void onPurchaseCancelled() {
                if (buildDialog != null) {
                    buildDialog.dismiss();
                }
            }

            @Override
            public void onWatchVideo() {
                if (buildDialog != null) {
                    // The progress panel is hidden only after a watched video, not on close or cancel.
                    setProgressVisibility(View.GONE);
                    buildDialog.dismiss();
                }
            }

            @Override
            public void onPuzzlesSelected(ArrayList<StoreItem> storeItems) {
                if (buildDialog != null) {
                    buildDialog.dismiss();
                }
            }

            @Override
            public void onDismissed() {
            }
        });
    }

    private void buildPuzzle(final String imageUUID, final int actionPrice) {
        try {

            // The cropped result is written to the puzzle images folder, named by the same UUID as
            // the camera file.
            final String imagePath = AppUtils.getPuzzleImagesPath(this)
                    + "/" + imageUUID + ".jpg";

            int maxImageWidth;
            long memoryClass = AppUtils.getMemoryClass(this);
            // A memory class of 64 or less caps the output width at 720, anything larger at 1440;
            // for example 48 gives 720 and 128 gives 1440.
            if (memoryClass <= 64L) {
                maxImageWidth = 720;
            } else {
                maxImageWidth = 1440;
            }

            loadingIndicator.show();
            // cropAndSave reports back through the callback with a Boolean telling whether the
            // image was cropped and saved.
            cropper.cropAndSave(imagePath, maxImageWidth, 550,
                    new ResultCallback() {
                        @Override
                        public void onResult(Object result) {
                            // The callback result must be a non-null Boolean; true continues to
                            // registration, false shows the resize error.
                            if ((Boolean) result) {
                                try {
                                    // puzzle image was cropped and saved successfully.
                                    // create a new faux store entry..
                                    final StoreItem item = StoreItem.create(DateFormat.getDateInstance().format(new Date()), imageUUID, imagePath, true);
                                    if (item != null) {

                                        // add the new store item to the user-made list..
                                        PuzzleListDatabase.initializeWithoutListener(CropImageActivity.this).addToMadeByUser(item);
                                        PuzzleListDatabase.initializeWithoutListener(CropImageActivity.this).deleteRemoteEntry(actionPrice);

                                        refreshCoinBalance(true);
                                        if (buildDialog != null) {
                                            buildDialog.close(false);
                                        }

                                        playSound(50, "own_puzzle_built");
                                        // Coins shown in the animation scale with price: 55 gives
                                        // 25, 500 gives 45, and 1500 gives 60.
                                        int coinCount = 25;
                                        if (actionPrice > 1000) {
                                            coinCount = 60;
                                        } else if (actionPrice > 100) {
                                            coinCount = 45;
                                        }
                                        showCoinAnimation(cropper, coinCount, 700, true);
                                        // The ready state follows one second later, after the coin
                                        // animation has started.
                                        showReadyStateDelayed(item, 1000);

                                    } else {
                                        if (buildDialog != null) {
                                            buildDialog.close(false);
                                        }
                                        // log debug level event
                                        String logMsg = "Unexpected error, we were unable to finalise your puzzle! Please try again or alternatively contact support for help.";
                                        AppUtils.logDebug("CropImageActivity", logMsg);
                                        showToastForDuration(logMsg, 4000L);
                                    }
                                } catch (Exception ex) {
                                    AppUtils.getExceptionMessage(ex);
                                    if (buildDialog != null) {
                                        buildDialog.close(false);
                                    }
                                    // log debug level event
                                    String logMsg = "Unexpected error, we were unable to build your puzzle! Please try again or alternatively contact support for help.";
                                    AppUtils.logDebug("CropImageActivity", logMsg);
                                    showToastForDuration(logMsg, 4000L);
                                }
                            } else {
                                if (buildDialog != null) {
                                    buildDialog.close(false);
                                }
                                // log debug level event
                                String logMsg = "Unexpected error, we were unable to resize and process your photo! Please try again or alternatively contact support for help.";
                                AppUtils.logDebug("CropImageActivity", logMsg);
                                showToastForDuration(logMsg, 4000L);
                            }

                            // The spinner is hidden after each of the three outcome branches in
                            // the callback.
                            loadingIndicator.hide();
                        }
                    });
        } catch (Exception ex) {
            // Errors raised before cropAndSave is called are only logged; no dialog is closed and
            // the activity stays open.
            AppUtils.logError("CropImageActivity", ex.getMessage());
        }
    }

    private void showReadyDialog(final StoreItem item) {
        readyDialog.setPuzzle(item);
        readyDialog.show();
    }

    private void showReadyStateDelayed(final StoreItem item, int delay) {
        // After the delay, switches the screen from buying to playing: new header, price and
        // pre-purchase panel hidden, post-purchase panel faded in, and the ready dialog opened.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setHeaderTitle(R.string.ready_to_play);
                setHeaderIcon(R.drawable.ic_check_white_48dp);
                priceHolder.setVisibility(View.GONE);
                prePurchasePanel.setVisibility(View.GONE);
                // Clearing first makes sure Play Now carries only the listener for this item.
                playNowButton.setOnClickListener(null);
                playNowButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showReadyDialog(item);
                    }
                });

                // The post-purchase panel fades from transparent to opaque over 400 ms as it
                // becomes visible.
                AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                fadeIn.setDuration(400);
                postPurchasePanel.startAnimation(fadeIn);
                postPurchasePanel.setVisibility(View.VISIBLE);
                showReadyDialog(item);
            }
        }, delay);
    }
}
