package tek.games.net.jigsawpuzzle.ui.activities.settingsmenu;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;
import com.google.android.gms.common.api.Status;

import app.util.AppUtils;
import app.util.LocaleHelper;
import app.util.PreferenceStore;
import app.util.RemoteConfig;
import app.util.UserSession;
import app.puzzle.data.PuzzleListDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleHistoryActivity;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivity;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzlePlayActivity;
import tek.games.net.jigsawpuzzle.ui.activities.base.BaseActivity;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LanguageItem;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.ActionDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.AdditionalMenuDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.ChoiceDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.LanguageDialog;
import tek.games.net.jigsawpuzzle.ui.components.menuLayout.MenuAction;
import tek.games.net.jigsawpuzzle.ui.components.menuLayout.MenuItem;
import tek.games.net.jigsawpuzzle.ui.components.menuLayout.MenuItemAdapter;
import tek.games.net.jigsawpuzzle.ui.components.menuLayout.MenuItemClickListener;
import tek.games.net.jigsawpuzzle.ui.components.menuLayout.MenuLayout;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.CustomLinearLayoutManager;

public class CommonSettingsMenuFragment extends Fragment implements MenuItemClickListener {
    private static final String TAG = "AppCommonSettingsMenuFragment";
    private final Handler mainHandler = new Handler();
    private MenuLayout menuLayout;
    private RecyclerView menuItemsList;
    private RelativeLayout menuItemsHolder;
    private MenuItemAdapter menuAdapter;
    private ChoiceDialog exitDialog;
    private ChoiceDialog rateDialog;
    private ActionDialog loginDialog;
    private AdditionalMenuDialog moreOptionsDialog;
    private LanguageDialog languageDialog;
    private boolean cancelOnTouchOutside = false;
    GoogleSignInOptions googleSignInOptions;
    GoogleApiClient googleApiClient;
    GoogleApiClient.OnConnectionFailedListener connectionFailedListener;
    private CallbackManager facebookCallbackManager = null;
    int googleSignInRequestCode = 63421;

    public void showMenu(View anchor) {
        if (this.menuLayout != null) {
            this.menuAdapter.setItems(buildMenuItems());
            this.menuLayout.showAnchoredTo(anchor, 75L, true, true);
        }
    }

    private void hideMenu(boolean animated, boolean withSound) {
        if (this.menuLayout != null) {
            this.menuLayout.hideMenu(animated, withSound);
        }
    }

    private void bindViews(View view) {
        this.menuLayout = (MenuLayout) view.findViewById(R.id.menuLayout);
        this.menuItemsList = (RecyclerView) view.findViewById(R.id.menuItemsList);
        this.menuItemsHolder = (RelativeLayout) view.findViewById(R.id.menuItemsHolder);
        this.menuItemsList.setLayoutManager(new CustomLinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        this.menuItemsList.setHasFixedSize(true);
        this.menuAdapter = new MenuItemAdapter(buildMenuItems(), getContext(), this);
        this.menuItemsList.setAdapter(this.menuAdapter);
    }

    private ArrayList<MenuItem> buildMenuItems() {
        boolean hasSession = (PuzzleListDatabase.hasInstance() && PuzzleListDatabase.getInstance().isSessionActive());
        ArrayList<MenuItem> items = new ArrayList<MenuItem>();
        items.add(new MenuItem(MenuAction.LOGIN, R.string.log_in, R.drawable.ic_person_outline_white_48dp, R.string.log_out, R.drawable.ic_face_white_48dp, !hasSession));
        items.add(new MenuItem(MenuAction.RATE, R.string.rate_us, R.drawable.ic_grade_white_48dp));
        items.add(new MenuItem(MenuAction.SHARE, R.string.share_us, R.drawable.ic_share_white_48dp));
        items.add(new MenuItem(MenuAction.OTHER, R.string.more_options, R.drawable.ic_apps_white_48dp));
        if (getActivity() instanceof PuzzleListActivity) {
            items.add(new MenuItem(MenuAction.HISTORY, R.string.puzzle_history, R.drawable.ic_history_white_48));
        }
        items.add(new MenuItem(MenuAction.EXIT, R.string.exit, R.drawable.ic_exit_to_app_white_48dp));
        try {
            int size = items.size();
            if (size == 6) {
                if (AppUtils.isTablet(getContext())) {
                    ViewGroup.LayoutParams params = this.menuItemsHolder.getLayoutParams();
                    params.height = (int) getContext().getResources().getDimension(R.dimen.settings_menu_six_items_height_dp_tablet);
                    this.menuItemsHolder.setLayoutParams(params);
                } else {
                    ViewGroup.LayoutParams params = this.menuItemsHolder.getLayoutParams();
                    params.height = (int) getContext().getResources().getDimension(R.dimen.settings_menu_six_items_height_dp_phone);
                    this.menuItemsHolder.setLayoutParams(params);
                }
            }
        } catch (Exception ex) {
            AppUtils.getExceptionMessage(ex);
        }
        return items;
    }

    @Override
    public void onItemSelected(MenuItem item) {
        switch (item.getSource()) {
            case EXIT:
                showExitConfirm(false, true);
                break;
            case HISTORY:
                hideMenu(true, false);
                openHistory();
                break;
            case LOGIN:
                showLoginDialog();
                 break;
            case OTHER:
                hideMenu(true, false);
                showMoreDialog();
                 break;
            case RATE:
                showRateDialog(true);
                break;
            case SHARE:
                shareApp();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_common_settings_menu, parent, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public static CommonSettingsMenuFragment newInstance(boolean cancelOnTouchOutside) {
        CommonSettingsMenuFragment fragment = new CommonSettingsMenuFragment();
        fragment.cancelOnTouchOutside = cancelOnTouchOutside;
        return fragment;
    }

    public void showRateDialog(boolean loginOptionsIncluded) {
        if (loginOptionsIncluded) {
            if (this.rateDialog == null) {
                this.rateDialog = new ChoiceDialog(getContext(), this.cancelOnTouchOutside, new ChoiceDialog.ConfirmDialogListener() {
                    @Override
                    public void onOptionChosen(String role) {
                        if (rateDialog != null) {
                            if (role.equalsIgnoreCase("Neutral")) {
                                rateDialog.dismiss();
                                rateApp();
                            } else if (role.equalsIgnoreCase("Positive")) {
                                rateDialog.dismiss();
                                sendFeedbackEmail(R.string.support_email_subject);
                            } else if (role.equalsIgnoreCase("Negative")) {
                                rateDialog.dismiss();
                                logEvent("common_menu", "ITEM_FAQ");
                                openUrl(R.string.app_faq_link);
                            } else {
                                rateDialog.dismiss();
                            }
                        }
                    }

                    @Override
                    public void onDismissed() {}
                });
            }
            this.rateDialog.setContent(R.string.rate_us, R.drawable.ic_grade_white_48dp, R.string.rate_game_or_give_feedback, R.string.support, R.drawable.ic_communication_1_white_48dp, R.string.faq, R.drawable.ic_faq_icon_white_48dp, R.string.rate, R.drawable.ic_grade_gold_48dp);
            this.rateDialog.prepareLayout();
            this.rateDialog.applyTheme();
            this.rateDialog.show();
        } else {
            rateApp();
        }
        logEvent("common_menu", "rate_request");
    }

    private void rateApp() {
        PreferenceStore.getInstance(getContext()).putString("LastRateTime", String.valueOf(new Date().getTime()));
        Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
        Intent intent = new Intent("android.intent.action.VIEW", uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
        }
        logEvent("common_menu", "rate_open");
    }

    public void shareApp() {
        PreferenceStore.getInstance(getContext()).putString("LastSharedTime", String.valueOf(new Date().getTime()));
        String shareUrl = getResources().getString(R.string.app_share_link);
        Intent intent = new Intent();
        intent.setAction("android.intent.action.SEND");
        intent.putExtra("android.intent.extra.TEXT", shareUrl);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        intent.setType("text/plain");
        try {
            startActivity(intent);
        } catch (Exception ex) {
            AppUtils.getExceptionMessage(ex);
        }
        logEvent("common_menu", "share_open");
    }

    public void showLoginDialog() {
        if (this.loginDialog == null) {
            this.loginDialog = new ActionDialog(getContext(), this.cancelOnTouchOutside, new ActionDialog.ActionDialogListener() {
                @Override
                public void onDismissed() {
                }

                @Override
                public void onButtonClicked(String role) {
                    if (loginDialog != null) {
                        if (role.equalsIgnoreCase("Positive") || role.equalsIgnoreCase("Negative")) {
                            if (isLoggedIn()) {
                                if (role.equalsIgnoreCase("Positive")) {
                                    hideMenu(true, false);
                                    loginDialog.dismiss();
                                    toggleActivityPanel(R.string.please_wait_dot_dot_dot, true);
                                    logOut(new ResultCallback() {
                                        @Override
                                         public void onResult(Object result) {
                                            mainHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    toggleActivityPanel(R.string.please_wait_dot_dot_dot, false);
                                                    postMessageRes(R.string.you_are_logged_out, false);
                                                }
                                            }, 50L);
                                        }
                                    });
                                } else {
                                    loginDialog.dismiss();
                                }
                            } else {
                                if (role.equalsIgnoreCase("Negative")) {
                                    loginWithFacebook();
                                } else {
                                    loginWithGoogle();
                                }
                                mainHandler.postDelayed(new Runnable() {
                                    @Override
                                     public void run() {
                                        hideMenu(true, false);
                                        loginDialog.dismiss();
                                    }
                                }, 150L);
                            }
                        } else {
                            loginDialog.dismiss();
                        }
                    }
                }
            });
        }
        if (isLoggedIn()) {
            UserSession session = PuzzleListDatabase.getInstance().getSession();
            int idLogoRes;
            if (session != null) {
                if (session.getProvider().equalsIgnoreCase("google")) {
                    idLogoRes = R.drawable.ic_google_logo_48dp;
                } else {
                    if (session.getProvider().equalsIgnoreCase("facebook")) {
                        idLogoRes = R.drawable.ic_fb_logo_48dp;
                    } else {
                        idLogoRes = R.drawable.ic_person_outline_white_48dp;
                    }
                }
            } else {
                idLogoRes = R.drawable.ic_person_outline_white_48dp;
            }
            this.loginDialog.setContent(R.string.log_out, R.drawable.ic_account_circle_white_48dp, R.string.agree_to_sign_out, R.string.log_out, idLogoRes, R.string.cancel, R.drawable.ic_clear_white_48dp);
            String userName = getUserName();
            if (userName != null && userName.length() > 0) {
                String subtitle = getResources().getString(R.string.logout);
                subtitle = subtitle + " '" + userName + "'";
                this.loginDialog.setSubtitle(subtitle);
            }
            String signOutNote = getResources().getString(R.string.agree_to_sign_out);
            if (session != null) {
                signOutNote = signOutNote.replace("XX", "(" + session.getId() + ")");
            } else {
                signOutNote = signOutNote.replace("XX", "");
            }
            this.loginDialog.setMessage(signOutNote);
            this.loginDialog.applyLayout();
        } else {
            this.loginDialog.setContent(R.string.login_request, R.drawable.ic_account_circle_white_48dp, R.string.agree_to_sign_in_multiple_providers, R.string.log_in_via_google, R.drawable.ic_google_logo_48dp, R.string.log_in_via_facebook, R.drawable.ic_fb_logo_48dp);
            this.loginDialog.applyLayout();
            String privacyPolicyFootNote = getResources().getString(R.string.privacy_policy_foot_note);
            String privacyPolicyText = getResources().getString(R.string.privacy_policy);
            String agreementText = getResources().getString(R.string.terms_of_use);
            String privacyPolicyUrl = getResources().getString(R.string.app_privacy_link);
            String agreementUrl = getResources().getString(R.string.app_terms_link);
            privacyPolicyText = "<a href=\"" + privacyPolicyUrl + "\">" + privacyPolicyText + "</a>";
            agreementText = "<a href=\"" + agreementUrl + "\">" + agreementText + "</a>";
            privacyPolicyFootNote = privacyPolicyFootNote.replace("XX", privacyPolicyText);
            privacyPolicyFootNote = privacyPolicyFootNote.replace("YY", agreementText);
            this.loginDialog.setMessageHtml(privacyPolicyFootNote);
        }
        this.loginDialog.show();
        logEvent("common_menu", "login_request");
    }

    private void ensureGoogleClient() {
        if (googleSignInOptions == null) {
            GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
            builder.requestEmail();
            googleSignInOptions = builder.build();
        }
        if (connectionFailedListener == null) {
            connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(ConnectionResult result) {
                    AppUtils.logInfo(TAG, result.getErrorMessage());
                    postMessageRes(R.string.unable_to_continue_no_internet_connection, false);
                }
            };
        }
        if (googleApiClient == null) {
            GoogleApiClient.Builder clientBuilder = new GoogleApiClient.Builder(getContext());
            clientBuilder.enableAutoManage(getActivity(), connectionFailedListener);
            clientBuilder.addApi(Auth.GOOGLE_SIGN_IN_API, googleSignInOptions);
            googleApiClient = clientBuilder.build();
        }
    }

    private void ensureLoggedIn(ResultCallback callback) {
        if (isLoggedIn()) {
            PuzzleListDatabase.getInstance().syncPurchaseData(new ResultCallback() {
                        @Override
                        public void onResult(Object result) {
                            if (callback != null) {
                                callback.onResult(result);
                            }
                        }
            });
            logEvent("user_auth", "login");
            AppUtils.setUserProperty(getContext(), "authenticatedUser", "true");
        }
    }

    private boolean isOnMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private void postMessageRes(int resId, boolean longToast) {
        if (isOnMainThread()) {
            showMessageRes(resId, longToast);
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                 public void run() {
                    showMessageRes(resId, longToast);
                }
            });
        }
    }

    private void showMessageRes(int resId, boolean longToast) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).showToastResourceForDuration(resId, !longToast ? 4000L : 5000L);
        } else if (getActivity() instanceof PuzzlePlayActivity) {
            ((PuzzlePlayActivity) getActivity()).showToastResourceForDuration(resId, !longToast ? 4000L : 5000L);
        } else {
            Toast.makeText(getContext(), resId, !longToast ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
        }
    }

    private void postMessage(String message, boolean longToast) {
        if (isOnMainThread()) {
            showMessage(message, longToast);
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showMessage(message, longToast);
                }
            });
        }
    }

    private void showMessage(String message, boolean longToast) {
        if (message != null && message.length() > 0) {
            if (getActivity() instanceof BaseActivity) {
                ((BaseActivity) getActivity()).showToastForDuration(message, !longToast ? 4000L : 5000L);
            } else if (getActivity() instanceof PuzzlePlayActivity) {
                ((PuzzlePlayActivity) getActivity()).showToastForDuration(message, !longToast ? 4000L : 5000L);
            } else {
                Toast.makeText(getContext(), message, !longToast ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
            }
        }
    }

    private void toggleActivityPanel(int resId, boolean visible) {
        if (getActivity() instanceof BaseActivity) {
            if (visible) {
                ((BaseActivity) getActivity()).setProgressVisibility(View.VISIBLE);
            } else {
                ((BaseActivity) getActivity()).setProgressVisibility(View.GONE);
            }
        } else {
            if (getActivity() instanceof PuzzlePlayActivity) {
            }
        }
    }

    private void loginWithFacebook() {
        try {
            LoginManager loginManager = LoginManager.getInstance();
            CallbackManager callbackManager = CallbackManager.Factory.create();
            this.facebookCallbackManager = callbackManager;
            loginManager.unregisterCallback(callbackManager);
            loginManager.registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult result) {
                    AppUtils.logInfo(TAG, "FB login onSuccess");
                    AccessToken token = result.getAccessToken();
                    if (token == null || token.isExpired()) {
                        AppUtils.logInfo(TAG, "null accessToken or isExpired");
                        postMessageRes(R.string.unable_to_login_other_errors, false);
                        return;
                    }
                    GraphRequest graphRequest = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject userObject, GraphResponse response) {
                            if (userObject != null) {
                                UserSession session = UserSession.fromJson(userObject);
                                if (session != null && session.isValid()) {
                                    PuzzleListDatabase.initializeWithoutListener(getContext()).setSession(session);
                                    String userName = getUserName();
                                    if (userName != null && userName.length() > 0) {
                                        String welcome = getResources().getString(R.string.welcome);
                                        postMessage(welcome + " '" + userName + "'", true);
                                    } else {
                                        postMessageRes(R.string.you_are_logged_in, false);
                                    }
                                    ensureLoggedIn(new ResultCallback() {
                                        @Override
                                        public void onResult(Object result) {
                                            if (result instanceof Boolean) {
                                                ((Boolean) result).booleanValue();
                                            }
                                            updateActivityMenu();
                                        }
                                    });
                                } else {
                                    AppUtils.logInfo(TAG, "invalid userInfo");
                                    postMessageRes(R.string.unable_to_login_other_errors, false);
                                }
                            } else {
                                AppUtils.logInfo(TAG, "null GraphRequest");
                                postMessageRes(R.string.unable_to_login_other_errors, false);
                            }
                        }
                    });
                    Bundle param = new Bundle();
                    param.putString("fields", "id,email,name,first_name,last_name");
                    graphRequest.setParameters(param);
                    graphRequest.executeAsync();
                }

                @Override
                public void onCancel() {
                    AppUtils.logInfo(TAG, "FB login onCancel");
                }

                @Override
                public void onError(FacebookException e) {
                    String localizedMessage = e.getLocalizedMessage();
                    AppUtils.logInfo(TAG, "FB login onError " + (localizedMessage != null ? localizedMessage : ""));
                    String msg = getResources().getString(R.string.unable_to_login_other_errors);
                    msg = msg + (localizedMessage != null ? "\n" + localizedMessage : "");
                    postMessage(msg, true);
                }
            });
            loginManager.logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
            logEvent("common_menu", "login_open");
        } catch (Exception e) {
            AppUtils.getExceptionMessage(e);
        }
    }

    private void loginWithGoogle() {
        ensureGoogleClient();
        startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(googleApiClient), googleSignInRequestCode);
        logEvent("common_menu", "login_open");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == googleSignInRequestCode) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result != null && result.isSuccess()) {
                UserSession session = UserSession.fromGoogleAccount(result.getSignInAccount());
                if (session != null && session.isValid()) {
                    (PuzzleListDatabase.initializeWithoutListener(getContext())).setSession(session);
                    String userName = getUserName();
                    if (userName != null && userName.length() > 0) {
                        postMessage(getResources().getString(R.string.welcome) + " '" + userName + "'", true);
                    } else {
                        postMessageRes(R.string.you_are_logged_in, false);
                    }
                    ensureLoggedIn(new ResultCallback() {
                        @Override
                        public void onResult(Object result) {
                            if (result instanceof Boolean) {
                                ((Boolean) result).booleanValue();
                            }
                            updateActivityMenu();
                        }
                    });
                    return;
                }
            // status code 7: network error
            } else if (result != null && result.getStatus() != null && result.getStatus().getStatusCode() == 7) {
                postMessageRes(R.string.unable_to_login_no_internet_connection, false);
                return;
            }
            postMessageRes(R.string.unable_to_login_other_errors, false);
        } else {
            CallbackManager callbackManager = this.facebookCallbackManager;
            if (callbackManager != null) {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private void logOut(ResultCallback listener) {
        if (isLoggedIn()) {
            PuzzleListDatabase.getInstance().syncPurchaseData(new ResultCallback() {
                @Override
                public void onResult(Object result) {
                    signOutGoogle();
                    if (LoginManager.getInstance() != null) {
                        LoginManager.getInstance().logOut();
                    }
                    PuzzleListDatabase.getInstance().closeSession();
                    PuzzleListDatabase.getInstance().resetPurchaseAndProgressData();
                    updateActivityMenu();
                    logEvent("user_auth", "logout");
                    AppUtils.setUserProperty(getContext(), "authenticatedUser", "false");
                    if (listener != null) {
                        listener.onResult(result);
                    }
                }
            });
        }
    }

    private void signOutGoogle() {
        ensureGoogleClient();
        if (googleApiClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(new com.google.android.gms.common.api.ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                }
            });
        } else {
            googleApiClient.connect();
            googleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle connectionHint) {
                    if (googleApiClient.isConnected()) {
                        Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(new com.google.android.gms.common.api.ResultCallback<Status>() {
                            @Override
                            public void onResult(Status status) {
                            }
                        });
                    }
                }

                @Override
                public void onConnectionSuspended(int cause) {
                }
            });
        }
    }

    public void showExitConfirm(boolean showHomeButton, boolean showExitButton) {
        if (this.exitDialog == null) {
            this.exitDialog = new ChoiceDialog(getContext(), this.cancelOnTouchOutside, new ChoiceDialog.ConfirmDialogListener() {
                @Override
                public void onDismissed() {
                }

                @Override
                public void onOptionChosen(String role) {
                    if (exitDialog != null) {
                        if (role.equalsIgnoreCase("Positive")) {
                            androidx.core.app.ActivityCompat.finishAffinity(getActivity());
                            exitDialog.close(false);
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    System.exit(0);
                                }
                            }, 1750L);
                        } else if (role.equalsIgnoreCase("Neutral")) {
                            goHome();
                            exitDialog.close(false);
                        } else {
                            exitDialog.dismiss();
                        }
                    }
                }
            });
        }
        if (showExitButton) {
            if (showHomeButton) {
                this.exitDialog.setContent(R.string.please_confirm, R.drawable.ic_help_outline_white_48dp, R.string.agree_to_leave_game, R.string.exit, R.drawable.ic_exit_to_app_white_48dp, R.string.cancel, R.drawable.ic_clear_white_48dp, R.string.home, R.drawable.ic_home_gold_48dp);
                this.exitDialog.prepareLayout();
                this.exitDialog.applyTheme();
            } else {
                this.exitDialog.setContent(R.string.exit_confirm, R.drawable.ic_exit_to_app_white_48dp, R.string.agree_to_exit_app, R.string.exit, R.drawable.ic_exit_to_app_gold_48dp, R.string.cancel, R.drawable.ic_clear_white_48dp, -1, -1);
                this.exitDialog.prepareSimpleLayout();
                this.exitDialog.applySimpleTheme();
            }
        } else if (showHomeButton) {
            this.exitDialog.setContent(R.string.please_confirm, R.drawable.ic_help_outline_white_48dp, R.string.agree_to_go_to_home_screen, -1, -1, R.string.cancel, R.drawable.ic_clear_white_48dp, R.string.home, R.drawable.ic_home_gold_48dp);
            this.exitDialog.prepareLayout();
            this.exitDialog.applyTheme();
        }
        this.exitDialog.show();
    }

    public void goHome() {
        logEvent("common_menu", "home_request");
        Intent intent = new Intent(getActivity(), PuzzleListActivity.class);
        if (getActivity() instanceof PuzzlePlayActivity) {
            intent.putExtra("showInterstitialAd", true);
        }
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.activity_slide_to_right, R.anim.activity_leave_to_right);
        androidx.core.app.ActivityCompat.finishAffinity(getActivity());
    }

    private void openHistory() {
        if (!(getActivity() instanceof PuzzleHistoryActivity)) {
            startActivity(new Intent(getContext(), PuzzleHistoryActivity.class));
            getActivity().overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
        }
    }

    private void showMoreDialog() {
        if (this.moreOptionsDialog == null) {
            this.moreOptionsDialog = new AdditionalMenuDialog(getContext(), this.cancelOnTouchOutside, new AdditionalMenuDialog.AdditionalMenuListener() {
                         @Override
                         public void onItemClicked(CompositeButton button, int index) {
                            switch (index) {
                                case 0:
                                    logEvent("common_menu", "ITEM_TUTORIAL");
                                    if (getActivity() instanceof PuzzlePlayActivity) {
                                        ((PuzzlePlayActivity) getActivity()).onMenuAction(MenuAction.TUTORIAL);
                                    } else {
                                        postMessageRes(R.string.tutorial_not_available_here, true);
                                    }
                                    break;
                                case 1:
                                    logEvent("common_menu", "ITEM_CONTACT");
                                    sendFeedbackEmail(R.string.contact_email_subject);
                                    break;
                                case 2:
                                    logEvent("common_menu", "ITEM_FAQ");
                                    openUrl(R.string.app_faq_link);
                                     break;
                                case 3:
                                    logEvent("common_menu", "ITEM_PRIVACY");
                                    openUrl(R.string.app_privacy_link);
                                     break;
                                case 4:
                                      logEvent("common_menu", "ITEM_SUPPORT");
                                      sendFeedbackEmail(R.string.support_email_subject);
                                    break;
                                case 5:
                                    logEvent("common_menu", "ITEM_TERMS");
                                    openUrl(R.string.app_terms_link);
                                    break;
                                case 7:
                                    logEvent("common_menu", "ITEM_LOCALE");
                                    showLocaleDialog();
                                    break;
                            }
                            if (moreOptionsDialog != null) {
                                moreOptionsDialog.dismiss();
                            }
                        }

                        @Override
                        public void onDismissed() {}
                    });
                }
            this.moreOptionsDialog.show();
            logEvent("common_menu", "additional_menu");
    }

    private void showLocaleDialog() {
        if (this.languageDialog == null) {
            this.languageDialog = new LanguageDialog(getContext(), new LanguageDialog.LanguageListener() {
                @Override
                public void onLanguageSelected(LanguageItem langItem) {
                    if (langItem != null) {
                        languageDialog.dismiss();
                        LocaleHelper.setLocale(getActivity(), langItem.getCode());
                    }
                }
            });
        }
        this.languageDialog.show();
    }

    private void sendFeedbackEmail(int feedbackSubjectResId) {
        String supportTo = getResources().getString(R.string.support_email_to);
        String supportSubject = getResources().getString(feedbackSubjectResId);
        String supportBody = getResources().getString(R.string.support_email_body);
        supportBody = buildDebugInfo() + supportBody + "\n\n";
        Uri attachmentUri = null;
        if (AppUtils.isDiagnosticsEnabled()) {
            attachmentUri = createLogFileUri();
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{supportTo});
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, supportSubject);
        intent.putExtra(Intent.EXTRA_TEXT, supportBody);
        try {
            PackageManager pm = getActivity().getPackageManager();
            List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
            if (apps.size() != 0) {
                String packageNameToOpen = "", className = "";
                // prefer Gmail, otherwise the first app whose package name contains "mail"
                for (ResolveInfo nextApp : apps) {
                    String packageName = nextApp.activityInfo.packageName;
                    if (packageName.equalsIgnoreCase("com.google.android.gm")) {
                        packageNameToOpen = nextApp.activityInfo.packageName;
                        className = nextApp.activityInfo.name;
                        break;
                    }
                }
                if (packageNameToOpen.length() == 0) {
                    for (ResolveInfo nextApp : apps) {
                        String packageName = nextApp.activityInfo.packageName;
                        if (packageName.toLowerCase().indexOf("mail") > -1) {
                            packageNameToOpen = nextApp.activityInfo.packageName;
                            className = nextApp.activityInfo.name;
                            break;
                        }
                    }
                }
                if (packageNameToOpen.length() > 0) {
                    intent.setComponent(new ComponentName(packageNameToOpen, className));
                    if (attachmentUri != null) {
                        intent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
                    }
                }
            } else {
                postMessage("No Email app found!", false);
            }
            intent.setAction(Intent.ACTION_SEND);
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(intent);
            }
        } catch (Exception e) {
            AppUtils.getExceptionMessage(e);
        }
        logEvent("common_menu", "feedback_open");
    }

    private void openUrl(int urlResId) {
        try {
            String urlText = getResources().getString(urlResId);
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse(urlText)));
        } catch (Exception e) {
            AppUtils.getExceptionMessage(e);
        }
    }

    private boolean isLoggedIn() {
        return PuzzleListDatabase.hasInstance() && PuzzleListDatabase.getInstance().isSessionActive();
    }

    private String getUserName() {
        String name = "";
        if (isLoggedIn()) {
            name = PuzzleListDatabase.getInstance().getUserDisplayName();
        }
        return name;
    }

    private String getUserEmail() {
        String email = "";
        if (isLoggedIn()) {
            UserSession session = PuzzleListDatabase.getInstance().getSession();
            if (session != null) {
                email = session.getEmail();
            }
        }
        return email;
    }

    private String getUserId() {
        String id = "";
        if (PuzzleListDatabase.hasInstance()) {
            id = PuzzleListDatabase.getInstance().getProgressDebugString();
        }
        return id;
    }

    private String buildDebugInfo() {
        String debugInfo = "";
        try {
            RemoteConfig config = new RemoteConfig(getContext());
            debugInfo = debugInfo + "--------------------------------";
            debugInfo = debugInfo + "\nDo not edit or delete the following information,";
            debugInfo = debugInfo + "\n" + config.getAppName();
            debugInfo = debugInfo + ", " + config.getVersionName();
            debugInfo = debugInfo + ", " + config.getVersionCode();
            debugInfo = debugInfo + "\n" + config.getDeviceModel();
            debugInfo = debugInfo + "\n" + config.getOsVersion();
            debugInfo = debugInfo + ", " + config.getSdkLevel();
            debugInfo = debugInfo + ", " + config.getLocaleName();
            debugInfo = debugInfo + "\n" + isLoggedIn() + " " + getUserEmail();
            debugInfo = debugInfo + "\n" + getUserId();
            debugInfo = debugInfo + "\n--------------------------------\n";
        } catch (Exception e) {
            AppUtils.getExceptionMessage(e);
        }
        return debugInfo;
    }

    private Uri createLogFileUri() {
        Uri logFileUri = null;
        try {
            long now = new Date().getTime();
            String logFileName = String.valueOf(now) + ".log";
            String encryptionKey = "EXTRA_TEXT";
            String textData = buildDebugInfo();
            textData = textData + "\n\n" + AppUtils.getDiagnostics();
            textData = AppUtils.encryptText(encryptionKey, textData);
            File logDir = new File(getContext().getFilesDir() + "/logs");
            if (!logDir.exists()) {
                logDir.mkdir();
            }
            File logFile = new File(logDir.getAbsolutePath(), logFileName);
            FileOutputStream fos = new FileOutputStream(logFile);
            fos.write(textData.getBytes());
            fos.close();
            logFileUri = FileProvider.getUriForFile(getContext(), "tek.games.net.jigsawpuzzle.provider", logFile);
        } catch (Exception e) {
            AppUtils.getExceptionMessage(e);
        }
        return logFileUri;
    }

    private void logEvent(String mode, String value) {
        Bundle bundle = new Bundle();
        bundle.putString("action", value);
        AppUtils.logAnalyticsEvent(getContext(), mode, bundle);
    }

    private void updateActivityMenu() {
        if (getActivity() instanceof BaseActivity){
            ((BaseActivity) getActivity()).setMenuVisible(true);
        }
    }
}
