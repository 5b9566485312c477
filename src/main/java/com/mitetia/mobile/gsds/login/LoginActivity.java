/*
 * Drives a login screen with two alternative forms, QY and GR, and passes the typed credentials to
 * LoginManager. init binds the views, embeds an AccountTypeView, loads identity-document types
 * from ZjlxManager and restores the last account type saved in SharedSave. Setting that type calls
 * back into change(), which shows one form's rows, hides the other's and prefills saved values.
 * The accountType field set by change() is shared state that the text watcher and the login button
 * both read to decide which form applies.
 */
package com.mitetia.mobile.gsds.login;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitetia.mobile.gsds.R;
import com.mitetia.mobile.gsds.application.BaseActivity;
import com.mitetia.mobile.gsds.application.SharedSave;
import com.mitetia.mobile.gsds.application.SysApplication;
import com.mitetia.mobile.gsds.basic.view.AccountTypeView;
import com.mitetia.mobile.gsds.basic.view.BottomSimpleListView;
import com.mitetia.mobile.gsds.constants.Animation;
import com.mitetia.mobile.gsds.constants.Constant;
import com.mitetia.mobile.gsds.data.ListItem;
import com.mitetia.mobile.gsds.data.manager.ZjlxManager;
import com.mitetia.mobile.gsds.home.HomeActivity;
import com.mitetia.mobile.gsds.view.OnEditTextChangedListener;
import com.mitetia.mobile.gsds.vo.UserDetails;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class LoginActivity extends BaseActivity implements
        AccountTypeView.OnAccountTypeChangeListener {

    public static final Logger log = Logger.getLogger(LoginActivity.class);

    private AccountTypeView accountTypeView;
    private ViewGroup accountTypeViewGroup;
    private Button btn_reset_password;
    /**
     * Starts out null and is set only by change(). The shared text watcher and the login button
     * switch on it, so it must be set before either of them runs.
     */
    private AccountTypeView.AccountType accountType;
    private ImageView imageback;

    // --------- 企业 begin ---------

    private RelativeLayout qyRowUsername;
    private RelativeLayout qyRowPassword;

    private EditText qyUsername;
    private EditText qyPassword;

    // --------- 企业 end ---------

    // --------- 个人 begin ---------

    private RelativeLayout grRowUsernameType;
    private RelativeLayout grRowUsername;
    private RelativeLayout grRowPassword;
    private RelativeLayout grRowZwxm;

    private TextView grUsernameType;
    private EditText grUsername;
    private EditText grPassword;
    private EditText grZwxm;

    /**
     * Holds the value of the chosen ListItem rather than its display name. That value is what the
     * GR login receives and what the picker marks as selected.
     */
    private String idType;

    // --------- 个人 end ---------

    private Button loginButton;

    /**
     * Entries come from ZjlxManager in init and back both the picker and the default selection.
     */
    List<ListItem> idTypes ;

    @Override
    protected Context getThisActivityContext() {
        return this;
    }

    @Override
    protected String getThisActivityLayoutName() {
        return "login_activity";
    }

    @Override
    public void onResume() {
        if (log.isDebugEnabled()) {
            log.debug("LoginActivity onResume");
        }
        super.onResume();

        // A non-null userId counts as already logged in. Every resume in that state starts
        // HomeActivity again, including a return to this screen from elsewhere.
        if (UserDetails.userId != null) {
            startActivity(new Intent(this, HomeActivity.class));
        }
    }

    @Override
    protected void init() {

        // 添加常量
        Constant.init();

        // Reads the keys written for the last login: account type, QY username and the GR identity
        // type and number.
        SharedSave ss = new SharedSave(this);

        imageback = (ImageView) findViewById(R.id.imageback);

        qyRowUsername = (RelativeLayout) findViewById(R.id.qy_row_username);
        qyRowPassword = (RelativeLayout) findViewById(R.id.qy_row_password);

        grRowUsernameType = (RelativeLayout) findViewById(R.id.gr_row_username_type);
        grRowUsername = (RelativeLayout) findViewById(R.id.gr_row_username);
        grRowPassword = (RelativeLayout) findViewById(R.id.gr_row_password);
        grRowZwxm = (RelativeLayout) findViewById(R.id.gr_row_zwxm);

        qyUsername = (EditText) findViewById(R.id.qy_username);
        qyPassword = (EditText) findViewById(R.id.qy_password);

        grUsernameType = (TextView) findViewById(R.id.gr_username_type);
        grUsername = (EditText) findViewById(R.id.gr_username);
        grPassword = (EditText) findViewById(R.id.gr_password);
        grZwxm = (EditText) findViewById(R.id.gr_zwxm);

        loginButton = (Button) findViewById(R.id.btn_login);
        btn_reset_password = (Button) findViewById(R.id.btn_reset_password);//找回密码

        accountTypeViewGroup = (ViewGroup) findViewById(R.id.layout_accountType);

        // The view reports selections through change(), so the listener is registered before
        // setAccountType is called further down.
        accountTypeView = new AccountTypeView(this);
        accountTypeView.setAccountTypeChangeListener(this);
        accountTypeViewGroup.addView(accountTypeView.getView());
        // 获取证件类型
        idTypes =ZjlxManager.getInstance().getDatas() ;

        // With an empty or null list the type label keeps its layout text, and idType stays null
        // until the user picks one.
        if(idTypes != null && idTypes.size() > 0) {
            grUsernameType.setText(idTypes.get(0).getName());
            idType = idTypes.get(0).getValue();
        }

        // The stored value is parsed as an integer. A non-numeric value would throw
        // NumberFormatException here, while an empty or missing value falls back to QY.
        String value = ss.getValue("login_account_type");
        if (value != null && !"".equals(value)) {
            accountTypeView.setAccountType(AccountTypeView.AccountType
                    .fromValue(Integer.parseInt(value)));
        } else {
            accountTypeView.setAccountType(AccountTypeView.AccountType.QY);
        }

        TextView header = (TextView) findViewById(R.id.header);
        header.setText(R.string.txt_header_login);

        // Runs after the account type is set. The field clearing that change() performs therefore
        // happens before any watcher is attached, and accountType is already non-null when a
        // watcher first fires.
        setListener();
    }

    private void setListener() {

        imageback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SysApplication.getInstance().back();
            }
        });

        // One watcher is shared by all five inputs, and on every edit it checks only the form that
        // is currently active. Example: in QY with username "a" and an empty password, the button
        // is disabled. Filling the password enables it, whatever the GR fields hold.
        OnEditTextChangedListener editTextChangedListener = new OnEditTextChangedListener() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                switch (accountType) {
                    case QY:
                        if (!"".equals(qyUsername.getText().toString())
                                && !"".equals(qyPassword.getText().toString())) {
                            loginButton.setEnabled(true);
                        } else {
                            loginButton.setEnabled(false);
                        }
                        break;
                    case GR:
                        if (!"".equals(grUsername.getText().toString())
                                && !"".equals(grPassword.getText().toString())
                                && !"".equals(grZwxm.getText().toString())) {
                            loginButton.setEnabled(true);
                        } else {
                            loginButton.setEnabled(false);
                        }
                        break;
                }

            }
        };

        qyUsername.addTextChangedListener(editTextChangedListener);
        qyPassword.addTextChangedListener(editTextChangedListener);

        grUsername.addTextChangedListener(editTextChangedListener);
        grPassword.addTextChangedListener(editTextChangedListener);
        grZwxm.addTextChangedListener(editTextChangedListener);

        grUsernameType.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Creates a new bottom list on each tap, filled with idTypes and with the current
                // idType preselected. The chosen item updates the label and idType but does not
                // re-run the button check.
                BottomSimpleListView bottomSimpleListView = new BottomSimpleListView(
                        LoginActivity.this);
                bottomSimpleListView
                        .setData(idTypes).setTitle("证件类型").setSelectedKey(idType);
                bottomSimpleListView
                        .setListener(new BottomSimpleListView.OnItemClickListener() {

                            @Override
                            public void onItemClick(View view,
                                                    ListItem item) {
                                grUsernameType.setText(item.getName());
                                idType = item.getValue();
                            }
                        });
                bottomSimpleListView.showBottomView(true);
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // QY sends username and password. GR sends idType, identity number, zwxm text and
                // password, in that order, to the five-argument overload.
                switch (accountType) {
                    case QY:
                        LoginManager.login(
                                LoginActivity.this,
                                qyUsername.getText().toString(),
                                qyPassword.getText().toString());
                        break;
                    case GR:
                        LoginManager.login(
                                LoginActivity.this,
                                idType,
                                grUsername.getText().toString(),
                                grZwxm.getText().toString(),
                                grPassword.getText().toString());
                        break;
                }
            }
        });

        btn_reset_password.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0) {
                Intent it = new Intent();
                it.setClass(LoginActivity.this,PasswordActivity2.class);
                // The transition animation is applied right after the new activity is launched so
                // that it takes effect on this change of screen.
                startActivity(it);
                Animation.startAnimation(
                        LoginActivity.this, Animation.TOLEFT);

            }
        });
    }

    @Override
    public void change(AccountTypeView.AccountType accountType) {
        // Assigned before the other form is cleared below. Clearing fires the attached watchers,
        // and they then re-evaluate the button against the newly selected form.
        this.accountType = accountType;

        // Each call reads the saved prefill values afresh, so a value saved by a later login is
        // used the next time the type is switched.
        SharedSave ss = new SharedSave(this);

        switch (this.accountType) {
            case QY:
                qyRowUsername.setVisibility(View.VISIBLE);
                qyRowPassword.setVisibility(View.VISIBLE);

                grRowUsernameType.setVisibility(View.GONE);
                grRowUsername.setVisibility(View.GONE);
                grRowPassword.setVisibility(View.GONE);
                grRowZwxm.setVisibility(View.GONE);

                // 清除掉个人账号输入的内容、
                grUsername.setText("");
                grPassword.setText("");
                grZwxm.setText("");

                String qyUsernameValue = ss.getValue(
                        "login_qy_username");

                // With a saved username, the username is filled in and focus goes straight to the
                // password. Otherwise the user starts at the username field.
                if (!TextUtils.isEmpty(qyUsernameValue)) {
                    qyUsername.setText(qyUsernameValue);
                    qyPassword.requestFocus();
                } else {
                    qyUsername.requestFocus();
                }

                break;
            case GR:
                qyRowUsername.setVisibility(View.GONE);
                qyRowPassword.setVisibility(View.GONE);

                grRowUsernameType.setVisibility(View.VISIBLE);
                grRowUsername.setVisibility(View.VISIBLE);
                grRowPassword.setVisibility(View.VISIBLE);
                grRowZwxm.setVisibility(View.VISIBLE);

                // 清除掉企业账号输入的内容、
                qyUsername.setText("");
                qyPassword.setText("");

                String grIdType = ss
                        .getValue("login_gr_id_type");
                String grIdNum = ss.getValue("login_gr_id_num");
                // Prefill needs both a saved type and a saved number. The saved type is applied
                // only if ZjlxManager's map still contains it. If it does not, the current
                // selection stays, but the number is still filled in.
                if (!TextUtils.isEmpty(grIdNum) && !TextUtils.isEmpty(grIdType)) {

                    Map<String, ListItem> zjlxList = ZjlxManager.getInstance().getDataMap();
                    if (zjlxList != null && zjlxList.containsKey(grIdType)) {
                        grUsernameType.setText(zjlxList.get(grIdType).getName());
                        idType = grIdType;
                    }
                    grUsername.setText(grIdNum);
                    // Two focus requests run in a row, so the focus that finally holds is on the
                    // zwxm field.
                    grPassword.requestFocus();
                    grZwxm.requestFocus();
                } else {
                    grUsername.requestFocus();
                }

                break;
        }
    }

}
