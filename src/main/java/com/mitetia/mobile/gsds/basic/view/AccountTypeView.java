/*
 * Presents two toggle buttons as a mutually exclusive choice between account types QY and GR, and
 * reports each new selection to an optional listener. Checking either button records the type,
 * makes that button unclickable, and unchecks the other and makes it clickable again, so at most
 * one stays selected. setAccountType drives the same path from code by checking a button and
 * letting the callback do the rest.
 */
package com.mitetia.mobile.gsds.basic.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.mitetia.mobile.gsds.R;

public class AccountTypeView extends AbstractView implements CompoundButton.OnCheckedChangeListener{
	
	private ToggleButton qyBtn;
	private ToggleButton grBtn;
	
	private AccountType accountType;
	private OnAccountTypeChangeListener listener;
	
	public enum AccountType {
		QY(1),
		GR(2);
		
		private final int value;
		
		private AccountType(int value) {
			this.value = value;
		}
		
		public int getValue() {
			return value;
		}
		
		/**
		 * Any value other than 1 or 2 yields null.
		 */
		public static AccountType fromValue(int value) {
		    AccountType type = null;
			switch (value) {
            case 1:
                type = QY;
                break;
            case 2:
                type = GR;
                break;
            default:
                break;
            }
			return type;
		}
	}
	
	public interface OnAccountTypeChangeListener {
		public void change(AccountType accountType);
	}

	public AccountTypeView(Context context) {
		super(context);
	}

	@Override
	protected View init(LayoutInflater layoutInflater) {
		View view = layoutInflater.inflate(R.layout.account_type, null);
		qyBtn = (ToggleButton) view.findViewById(R.id.account_type_qy);
		grBtn = (ToggleButton) view.findViewById(R.id.account_type_gr);
		
		qyBtn.setOnCheckedChangeListener(this);
		grBtn.setOnCheckedChangeListener(this);
		return view;
	}	
	
	/**
	 * Only checks the matching button; onCheckedChanged then updates state and notifies the
	 * listener. Checking a button that is already checked fires no callback, so the listener hears
	 * nothing in that case.
	 */
	public void setAccountType(AccountType accountType) {
		switch (accountType) {
		case QY:
			qyBtn.setChecked(true);
			break;
		case GR:
			grBtn.setChecked(true);
			break;
		default:
			break;
		}
	}

	public void setAccountTypeChangeListener(OnAccountTypeChangeListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Unchecked events are ignored. The setChecked(false) calls below re-enter this method
		// with isChecked false, so each selection notifies the listener only once.
		if (isChecked) {
            switch (buttonView.getId()) {
			case R.id.account_type_qy:
				accountType = AccountType.QY;
				// Making the chosen button unclickable stops the user from unchecking it and
				// leaving no type selected.
				qyBtn.setClickable(false);
				grBtn.setClickable(true);
				grBtn.setChecked(false);
				break;
			case R.id.account_type_gr:
				accountType = AccountType.GR;
				qyBtn.setClickable(true);
				grBtn.setClickable(false);
				qyBtn.setChecked(false);
				break;
			default:
				break;
			}
			if (listener != null) {
				listener.change(accountType);
			}
		}
	}

}
