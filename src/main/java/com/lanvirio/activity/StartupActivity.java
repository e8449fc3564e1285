/*
 * Launch gate that runs before the game: on its first resume it shows a privacy consent dialog
 * unless consent is already stored, then logs in through the vivo SDK and starts the game activity
 * registered on KitApp. Consent, the real-name verification flag and the entered ID number are
 * kept in SharedPreferences named after the package, so they survive restarts. Two config loaders
 * fetch a GameConfig, one from a static JSON file and one from a POST API, and walk the same
 * decision tree through privacy, user-info and play-time checks. Most paths end either in
 * startGame, which opens the game and finishes this screen, or in finish, and the static hasStart
 * flag keeps the flow from restarting on every resume.
 */
package com.lanvirio.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lanvirio.KitApp;
import com.lanvirio.common.NetUtil;
import com.lanvirio.common.Resp;
import com.lanvirio.common.StrValidate;
import com.lanvirio.common.Utils;
import com.lanvirio.kit.R;
import com.vivo.unionsdk.open.VivoAccountCallback;
import com.vivo.unionsdk.open.VivoUnionSDK;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.Calendar;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Response;

public class StartupActivity extends Activity {
    private static final String TAG = "startup";

    private static final String GAME_START_ACTION = "android.intent.action.GAME_START";
    /**
     * Keys in the package-named SharedPreferences file: whether the privacy dialog was confirmed,
     * whether the user-info step passed, and the ID number entered in that step.
     */
    private static final String PRIVACY_HAS_AGREED = "privacy_has_agreed";
    private static final String USER_INFO_HAS_VERIFIED = "user_info_has_verified";
    private static final String USER_ID = "user_id";
    /**
     * Static so it outlives this instance; it stops onResume from rerunning the flow, and both
     * startGame and onDestroy clear it so the next StartupActivity runs the flow again.
     */
    private static boolean hasStart = false;
    private Dialog playTimeDialog;
    private Dialog userInfoDialog;
    private Dialog ageDetailDialog;
    private Dialog privacyDialog;
    private Dialog noNetworkDialog;
    private EditText userNameEt;
    private EditText userIdEt;
    /**
     * Every field starts at zero, so until a loader replaces this object no age icon is set from
     * code, and userCheck and playTimeCheck read as off.
     */
    private GameConfig config = new GameConfig();
    private static final String BASE_URL = "https://config.example";
    /**
     * Endpoints for the API loader, the play-time query and server-side name/ID verification; all
     * three are sent as POST requests.
     */
    private static final String URL_GAME_CONFIG = BASE_URL + "/cow/v1/GameConfig";
    private static final String URL_PLAY_TIME = BASE_URL + "/cow/v1/PlayTime";
    private static final String URL_USER_VERIFY = BASE_URL + "/cow/v1/UserVerify";

    /**
     * Flags read by the loaders and dialogs: age 12 or 16 picks the rating icon; privacyCheck 1
     * turns on the consent step; userCheck 1 records name and ID locally, 2 verifies them with the
     * server, and any value of 1 or more shows the user-info dialog; playTimeCheck 1 turns on the
     * play-time query.
     */
    class GameConfig {
        String packageName;
        int age;
        int privacyCheck;
        int userCheck;
        int playTimeCheck;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Hands the Application to Utils before any later step calls Utils.getApp to reach the
        // preferences.
        Utils.init(getApplication());

        // Sets a twenty-second timeout (1000 * 20 ms) on the shared OkHttpUtils instance that the
        // requests below use.
        OkHttpUtils.getInstance().timeout(1000 * 20);
        super.onCreate(savedInstanceState);
        // Android requires the no-title feature to be requested before setContentView, otherwise
        // it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_startup);

        // With this window setup the action bar can be null, hence the check before hiding it.
        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.hide();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the first resume runs the flow; coming back from the privacy-policy page or the SDK
        // login screen resumes this activity again without reopening dialogs or logging in twice.
        if (!hasStart) {
            hasStart = true;
            SharedPreferences sharedPreferences = Utils.getApp().getSharedPreferences(Utils.getApp().getPackageName(), Context.MODE_PRIVATE);
            // With no stored consent the dialog comes first, and its confirm button calls sdkLogin
            // itself.
            if (!sharedPreferences.getBoolean(PRIVACY_HAS_AGREED, false)) {
                showPrivacyDialog();
            } else {
                sdkLogin();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void startGame() {
        // Launches whatever class was passed to KitApp.setStartGameActivity, so that class must be
        // set before this point is reached.
        Intent intent = new Intent(StartupActivity.this, KitApp.getAppInst().getStartGameActivityClass());
        startActivity(intent);
        // Finishing takes the startup screen off the back stack, so pressing back in the game does
        // not return here.
        finish();

        hasStart = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        hasStart = false;
    }

    private void sdkLogin() {
        // The callback is registered before login so the login result has a receiver. Only a
        // successful login starts the game; logout and cancel leave this screen as it is.
        VivoUnionSDK.registerAccountCallback(StartupActivity.this, new VivoAccountCallback() {
            @Override
            public void onVivoAccountLogin(String authcode, String vivoUsername, String vivoOpenid) {
                startGame();
            }

            @Override
            public void onVivoAccountLogout(int i) {
            }

            @Override
            public void onVivoAccountLoginCancel() {
            }
        });
        // Reports consent to the SDK before asking it to log in; this is reached either with
        // stored consent or right after the user confirms the dialog.
        VivoUnionSDK.onPrivacyAgreed(this);
        VivoUnionSDK.login(this);
    }

    // 从接口获取配置数据
    private void checkGameConfig() {
        // 提示没网络
        if (NetUtil.getNetWorkState(getApplicationContext()) == -1) {
            // NetUtil reports -1 when there is no connection; the dialog's only button closes this
            // screen, so no config is requested.
            showNoNetworkDialog();
            return;
        }

        try {
            // Channel and game name come from manifest meta-data; a NameNotFoundException lands in
            // the catch below, which starts the game anyway.
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);

            String devChannel = appInfo.metaData.getString("dev_channel");
            String gameName = appInfo.metaData.getString("game_name");

            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            // With no PackageInfo the version is empty, so the file name ends in an underscore
            // before .json.
            String appVer = pi == null ? "" : pi.versionName;

            // The file is addressed by game, channel and version: game g, channel c and version
            // 1.0 give game_config_c_1.0.json under the g folder.
            String configURL = String.format("http://static.example/delivery/%s/game_config_%s_%s.json", gameName, devChannel, appVer);
            OkHttpUtils.get()
                    .url(configURL)
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Response response, Exception e, int id) {
                            // Any request failure skips every check and opens the game.
                            startGame();
                        }

                        @Override
                        public void onResponse(String response, int id) {
                            // Decision tree, e.g. privacyCheck 1 with consent stored, no
                            // verification flag and userCheck 2 shows the user-info dialog; with
                            // the flag set, a stored ID and playTimeCheck 1 it queries play time;
                            // any other case with consent stored starts the game.
                            config = (GameConfig) Utils.json2Object(response, GameConfig.class);
                            if (config.privacyCheck == 1) {
                                SharedPreferences sharedPreferences = Utils.getApp().getSharedPreferences(Utils.getApp().getPackageName(), Context.MODE_PRIVATE);
                                if (!sharedPreferences.getBoolean(PRIVACY_HAS_AGREED, false)) {
                                    showPrivacyDialog();
                                } else if (!sharedPreferences.getBoolean(USER_INFO_HAS_VERIFIED, false) && config.userCheck >= 1) {
                                    showUserInfoDialog();
                                } else {
                                    String userId = sharedPreferences.getString(USER_ID, "");
                                    if (userId.length() > 0 && config.playTimeCheck == 1) {
                                        checkPlayTime(userId);
                                    } else {
                                        startGame();
                                    }
                                }
                            } else {
                                // 隐私协议无需检查
                                if (config.userCheck >= 1) {
                                    // On this branch userCheck of 1 or more opens the dialog;
                                    // otherwise a stored ID with playTimeCheck 1 leads to a
                                    // play-time query, and everything else starts the game.
                                    showUserInfoDialog();
                                } else {
                                    if (config.playTimeCheck == 1) {
                                        SharedPreferences sharedPreferences = Utils.getApp().getSharedPreferences(Utils.getApp().getPackageName(), Context.MODE_PRIVATE);
                                        String userId = sharedPreferences.getString(USER_ID, "");
                                        if (userId.length() > 0) {
                                            checkPlayTime(userId);
                                        } else {
                                            startGame();
                                        }
                                    } else {
                                        startGame();
                                    }
                                }
                            }
                        }
                    });
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            startGame();
        }
    }

    /**
     * Same gate as checkGameConfig, but the config comes from a POST with an empty text body and
     * arrives wrapped in a Resp envelope.
     */
    private void checkGameConfigApi() {
        // 提示没网络
        if (NetUtil.getNetWorkState(getApplicationContext()) == -1) {
            showNoNetworkDialog();
            return;
        }

        OkHttpUtils.postString()
                .url(URL_GAME_CONFIG)
                .content("")
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Response response, Exception e, int id) {
                        startGame();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        // Only code 200 counts: its data object is serialized back to JSON and
                        // parsed as GameConfig. Any other code starts the game with no checks.
                        Resp res = (Resp) Utils.json2Object(response, Resp.class);
                        if (res.code == 200) {
                            config = (GameConfig) Utils.json2Object(res.data.toJSONString(), GameConfig.class);
                            // From here the branches match those in checkGameConfig exactly.
                            if (config.privacyCheck == 1) {
                                SharedPreferences sharedPreferences = Utils.getApp().getSharedPreferences(Utils.getApp().getPackageName(), Context.MODE_PRIVATE);
                                if (!sharedPreferences.getBoolean(PRIVACY_HAS_AGREED, false)) {
                                    showPrivacyDialog();
                                } else if (!sharedPreferences.getBoolean(USER_INFO_HAS_VERIFIED, false) && config.userCheck >= 1) {
                                    showUserInfoDialog();
                                } else {
                                    String userId = sharedPreferences.getString(USER_ID, "");
                                    if (userId.length() > 0 && config.playTimeCheck == 1) {
                                        checkPlayTime(userId);
                                    } else {
                                        startGame();
                                    }
                                }
                            } else {
                                // 隐私协议无需检查
                                if (config.userCheck >= 1) {
                                    showUserInfoDialog();
                                } else {
                                    if (config.playTimeCheck == 1) {
                                        SharedPreferences sharedPreferences = Utils.getApp().getSharedPreferences(Utils.getApp().getPackageName(), Context.MODE_PRIVATE);
                                        String userId = sharedPreferences.getString(USER_ID, "");
                                        if (userId.length() > 0) {
                                            checkPlayTime(userId);
                                        } else {
                                            startGame();
                                        }
                                    } else {
                                        startGame();
                                    }
                                }
                            }
                        } else {
                            startGame();
                        }
                    }
                });
    }

    /**
     * Age is the current calendar year minus the birth year taken from the ID, ignoring month and
     * day. For example, a birth year 17 below the current year gives 17, which is over 16, so the
     * game starts with no request; a difference of exactly 16 goes on to ask the server.
     */
    private void checkPlayTime(String idNumber) {
        // 身份证号第7-10位为出生年份
        int year = Integer.valueOf(idNumber.substring(6, 10));
        int age = Calendar.getInstance().get(Calendar.YEAR) - year;
        if (age > 16) {
            startGame();
            return;
        }
        // The POST body is empty, so the ID is not sent. A request error or code 200 starts the
        // game, and any other code shows the play-time notice, which closes this screen.
        OkHttpUtils.postString()
                .url(URL_PLAY_TIME)
                .content("")
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Response response, Exception e, int id) {
                        startGame();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Resp res = (Resp) Utils.json2Object(response, Resp.class);
                        if (res.code == 200) {
                            startGame();
                        } else {
                            showPlayTimeDialog();
                        }
                    }
                });
    }

    /**
     * Server-side name/ID check used when userCheck is 2. On success it stores the same flag and
     * ID as the local path in showUserInfoDialog, then follows the same play-time branch.
     */
    private void userVerify(final String userName, final String idNumber) {
        JSONObject params = new JSONObject();
        params.put("user_name", userName);
        params.put("id_number", idNumber);
        OkHttpUtils.postString()
                .url(URL_USER_VERIFY)
                .content(params.toJSONString())
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Response response, Exception e, int id) {
                        // A failed request lets the player in and closes the dialog, just as a
                        // success without the play-time check does.
                        startGame();
                        userInfoDialog.dismiss();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Resp res = (Resp) Utils.json2Object(response, Resp.class);
                        if (res.code == 200) {
                            Utils.getApp().getSharedPreferences(Utils.getApp().getPackageName(), Context.MODE_PRIVATE)
                                    .edit()
                                    .putBoolean(USER_INFO_HAS_VERIFIED, true)
                                    .putString(USER_ID, idNumber)
                                    .apply();

                            if (config.playTimeCheck == 1) {
                                checkPlayTime(idNumber);
                            } else {
                                startGame();
                            }
                            userInfoDialog.dismiss();
                        } else {
                            // A rejection keeps the dialog open with an error message, so the user
                            // can edit the fields and submit again.
                            TextView errTV = userInfoDialog.findViewById(R.id.tv_err_msg);
                            errTV.setText(R.string.user_info_invalid);
                        }
                    }
                });
    }

    private void showPrivacyDialog() {
        // Character offsets into the privacy_msg string: characters 18 to 21 are coloured and made
        // clickable, because the end index is exclusive. Changing that string's text means
        // updating these offsets.
        int policyStart = 18;
        int policyEnd = 22;

        privacyDialog = new Dialog(this, R.style.CommonDialogStyle);
        // Not cancelable, so back presses and outside taps cannot skip consent; only the two
        // buttons close it.
        privacyDialog.setCancelable(false);
        privacyDialog.setContentView(R.layout.privacy_view);
        TextView detailTV = privacyDialog.findViewById(R.id.tv_content);
        Button negBtn = privacyDialog.findViewById(R.id.btn_cancel);
        Button posBtn = privacyDialog.findViewById(R.id.btn_confirm);

        ImageView ageIV = privacyDialog.findViewById(R.id.iv_age);
        // Only ages 12 and 16 change the icon; any other value, including the default 0, keeps
        // whatever the layout shows.
        if (config.age == 12) {
            ageIV.setImageResource(R.mipmap.ic_age12);
        } else if (config.age == 16) {
            ageIV.setImageResource(R.mipmap.ic_age16);
        }

        String privacyMsg = getResources().getString(R.string.privacy_msg);
        SpannableString privacyText = new SpannableString(privacyMsg);
        privacyText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue_font)), policyStart, policyEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // The span carries the privacy_policy string as the address that WebActivity is asked to
        // open.
        privacyText.setSpan(new MyClickSpan(getResources().getString(R.string.privacy_policy)), policyStart, policyEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        detailTV.setText(privacyText);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
        detailTV.setMovementMethod(LinkMovementMethod.getInstance());

        posBtn.setOnClickListener((View view) -> {
            // Consent is saved before login, so later launches go straight from onResume to
            // sdkLogin.
            Utils.getApp().getSharedPreferences(Utils.getApp().getPackageName(), Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(PRIVACY_HAS_AGREED, true)
                    .apply();

            privacyDialog.dismiss();
            sdkLogin();
        });
        negBtn.setOnClickListener((View view) -> {
            privacyDialog.dismiss();
            finish();
            // Declining finishes the activity and then kills the whole process, so the game cannot
            // be reached without consent.
            Process.killProcess(Process.myPid());
        });
        ageIV.setOnClickListener((View view) -> {
            showAgeDetailDialog();
        });

        privacyDialog.show();
        posBtn.requestFocus();
    }

    /**
     * Read-only rating explanation opened from the age icon; its button only closes it, leaving
     * the dialog beneath in place.
     */
    private void showAgeDetailDialog() {
        ageDetailDialog = new Dialog(this, R.style.CommonDialogStyle);
        ageDetailDialog.setCancelable(false);
        ageDetailDialog.setContentView(R.layout.age_detail_view);
        TextView detailTV = ageDetailDialog.findViewById(R.id.tv_detail);

        detailTV.setText(getResources().getString(R.string.age_detail));

        Button confirmBtn = ageDetailDialog.findViewById(R.id.btn_confirm);
        confirmBtn.setOnClickListener((View view) -> {
            ageDetailDialog.dismiss();
        });

        ageDetailDialog.show();
        confirmBtn.requestFocus();
    }

    private void showUserInfoDialog() {
        // The name and ID fields are kept on the instance because the confirm handler reads them
        // when it is tapped.
        userInfoDialog = new Dialog(this, R.style.CommonDialogStyle);
        userInfoDialog.setCancelable(false);
        userInfoDialog.setContentView(R.layout.user_info_view);
        userNameEt = userInfoDialog.findViewById(R.id.et_name);
        userIdEt = userInfoDialog.findViewById(R.id.et_id);
        Button negBtn = userInfoDialog.findViewById(R.id.btn_cancel);
        Button posBtn = userInfoDialog.findViewById(R.id.btn_confirm);

        ImageView ageIV = userInfoDialog.findViewById(R.id.iv_age);
        if (config.age == 12) {
            ageIV.setImageResource(R.mipmap.ic_age12);
        } else if (config.age == 16) {
            ageIV.setImageResource(R.mipmap.ic_age16);
        }

        TextView errTV = userInfoDialog.findViewById(R.id.tv_err_msg);
        posBtn.setOnClickListener((View view) -> {
            String userName = userNameEt.getText().toString();
            String idNumber = userIdEt.getText().toString();
            // The name is checked before the ID, so only the first failing field's message shows;
            // both rules live in StrValidate.
            if (!StrValidate.isChinese(userName)) {
                errTV.setText(R.string.user_info_name_invalid);
            } else if (!StrValidate.isIDNumber(idNumber)) {
                errTV.setText(R.string.user_info_id_invalid);
            } else {
                // userCheck 1 relies on the local format checks and records the ID without a
                // server call. userCheck 2 hands off to userVerify, which dismisses the dialog
                // itself on success. Any other value lets the player in without recording
                // anything.
                if (config.userCheck == 1) {
                    Utils.getApp().getSharedPreferences(Utils.getApp().getPackageName(), Context.MODE_PRIVATE)
                            .edit()
                            .putBoolean(USER_INFO_HAS_VERIFIED, true)
                            .putString(USER_ID, idNumber)
                            .apply();

                    if (config.playTimeCheck == 1) {
                        checkPlayTime(idNumber);
                    } else {
                        startGame();
                    }
                    userInfoDialog.dismiss();
                } else if (config.userCheck == 2) {
                    userVerify(userName, idNumber);
                } else {
                    startGame();
                    userInfoDialog.dismiss();
                }
            }
        });
        // Cancel closes only this activity; the privacy dialog's cancel also kills the process.
        negBtn.setOnClickListener((View view) -> {
            userInfoDialog.dismiss();
            finish();
        });
        ageIV.setOnClickListener((View view) -> {
            showAgeDetailDialog();
        });

        userInfoDialog.show();
        posBtn.requestFocus();
    }

    private void showPlayTimeDialog() {
        // Characters 35 to 51 of play_time_msg are coloured; unlike the privacy text, this span
        // has no click handler.
        int playTimeStart = 35;
        int playTimeEnd = 52;

        playTimeDialog = new Dialog(this, R.style.CommonDialogStyle);
        playTimeDialog.setCancelable(false);
        playTimeDialog.setContentView(R.layout.play_time_view);
        TextView detailTV = playTimeDialog.findViewById(R.id.tv_detail);
        Button confirmBtn = playTimeDialog.findViewById(R.id.btn_confirm);

        String playTimeMsg = getResources().getString(R.string.play_time_msg);
        SpannableString playTimeMsgSpan = new SpannableString(playTimeMsg);
        playTimeMsgSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue_font)), playTimeStart, playTimeEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        detailTV.setText(playTimeMsgSpan);

        confirmBtn.setOnClickListener((View view) -> {
            playTimeDialog.dismiss();
            // Acknowledging the play-time notice closes the startup screen without starting the
            // game.
            finish();
        });

        playTimeDialog.show();
        confirmBtn.requestFocus();
    }

    private void showNoNetworkDialog() {
        // Non-cancelable notice shown by both config loaders when there is no connection; its
        // button is the only way out.
        noNetworkDialog = new Dialog(this, R.style.CommonDialogStyle);
        noNetworkDialog.setCancelable(false);
        noNetworkDialog.setContentView(R.layout.no_network_view);
        TextView detailTV = noNetworkDialog.findViewById(R.id.tv_detail);
        Button confirmBtn = noNetworkDialog.findViewById(R.id.btn_confirm);

        confirmBtn.setOnClickListener((View view) -> {
            noNetworkDialog.dismiss();
            finish();
        });

        noNetworkDialog.show();
        confirmBtn.requestFocus();
    }

    /**
     * Link span for the privacy text; the string it holds is passed to WebActivity under the url
     * extra.
     */
    class MyClickSpan extends ClickableSpan {

        String url;

        public MyClickSpan(String url) {
            this.url = url;
        }

        /**
         * The empty body also keeps the default link colour off, so the blue comes only from the
         * ForegroundColorSpan set over the same range.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            // 保持原有文字样式，不加下划线
        }

        @Override
        public void onClick(View widget) {
            // Opens the page over the privacy dialog; returning here resumes this activity, and
            // hasStart keeps the flow from restarting.
            Intent intent = new Intent(StartupActivity.this, WebActivity.class);
            intent.putExtra("url", url);
            StartupActivity.this.startActivity(intent);
        }
    }
}
