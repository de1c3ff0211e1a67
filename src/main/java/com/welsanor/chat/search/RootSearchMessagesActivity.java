/*
 * Message search screen that hosts a SearchMessagesFragment driven by a SearchMessagesPresenter
 * and opens the chosen conversation in the subclass's target activity. A share payload, either a
 * file list or a forwarded message id, is read from the launching intent. That payload puts the
 * presenter in share mode and travels on with the picked result. The presenter shows and hides the
 * clear button through the callback methods. Picking a result marks its message read before
 * navigating, and sharing into a group also needs group share access.
 */
package com.welsanor.chat.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.welsanor.chat.activities.RootConversationActivity;

import java.util.ArrayList;

import unnamed.AppUtils;
import unnamed.ClearClickListener;
import unnamed.GroupAccessManager;
import unnamed.GroupMessageSearchResult;
import welsanor.com.root.R;
import unnamed.IdUtils;
import unnamed.MessageManager;
import unnamed.MessageSearchResult;
import unnamed.SearchMessagesFragment;
import unnamed.SearchMessagesPresenter;
import unnamed.SearchPresenter;
import unnamed.SearchResult;
import unnamed.SearchResultItem;
import unnamed.SearchTextWatcher;
import androidx.fragment.app.FragmentTransaction;

public abstract class RootSearchMessagesActivity extends AppCompatActivity implements SearchMessagesPresenter.Callback {
	/**
	 * Null unless the launching intent carried files to share.
	 */
	public ArrayList<String> filesToShare = null;
	public String forwardMsgId = null;
	public EditText searchInput;
	public FrameLayout clearButton;
	public SearchPresenter presenter;

	public abstract Class<? extends RootConversationActivity> getTargetActivityClass();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_messages);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle("");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		filesToShare = getIntent().getStringArrayListExtra("filesToBeShared");
		// Each share extra is removed once read, so later reads of this intent see no payload.
		getIntent().removeExtra("filesToBeShared");
		forwardMsgId = getIntent().getStringExtra("com.welsanor.messaging.activities.FrsipShareToActivity.FORWARD_MSG_ID");
		getIntent().removeExtra("com.welsanor.messaging.activities.FrsipShareToActivity.FORWARD_MSG_ID");

		// Must run after the share fields are read, because share mode is set from them.
		setupSearchFragment();

		clearButton = findViewById(R.id.flClear);
		searchInput = findViewById(R.id.edtSearch);
		clearButton.setVisibility(View.INVISIBLE);
		searchInput.addTextChangedListener(new SearchTextWatcher(this));
		clearButton.setOnClickListener(new ClearClickListener(this));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			AppUtils.hideKeyboard(this);
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void hideClearButton() {
		clearButton.setVisibility(View.INVISIBLE);
	}

	@Override
	public void showClearButton() {
		clearButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void onResultSelected(SearchResult result) {
		// Assumes every result the presenter reports is a SearchResultItem.
		forwardItem((SearchResultItem) result, filesToShare);

	}

	/**
	 * A null item does nothing. For a one-to-one result the message is marked read and saved, then
	 * the conversation opens only when otherId is valid. The share payload goes along when
	 * present, and an empty file list is not forwarded.
	 */
	public void forwardItem(SearchResultItem resultItem, ArrayList<String> files) {
		if (resultItem == null)
			return;

		if (resultItem instanceof MessageSearchResult) {
			MessageSearchResult result = (MessageSearchResult) resultItem;
			if (result.message != null) {
				result.message.isRead = true;
				MessageManager.getInstance(this).updateMessage(result.message);
			}
			if (IdUtils.isValid(result.otherId)) {
				Intent i = new Intent(RootSearchMessagesActivity.this, getTargetActivityClass());
				i.putExtra("other_id", result.otherId);
				if (result.message != null) {
					i.putExtra("serverName", result.message.serverName);
					i.putExtra("msg_id", result.message.messageId);
				}
				if (files != null && files.size() > 0) {
					i.putExtra("filesToBeShared", files);
				}
				if (forwardMsgId != null) {
					i.putExtra("com.welsanor.messaging.activities.FrsipShareToActivity.FORWARD_MSG_ID", forwardMsgId);
				}
				startActivity(i);
			}
		} else if (resultItem instanceof GroupMessageSearchResult) {
			GroupMessageSearchResult result = (GroupMessageSearchResult) resultItem;
			if (result.message != null) {
				result.message.isRead = true;
				MessageManager.getInstance(this).updateMessage(result.message);
			}
			if (IdUtils.isValid(result.groupId)) {
				Intent i = new Intent(RootSearchMessagesActivity.this, getTargetActivityClass());
				i.putExtra("other_id", result.groupId);
				i.putExtra("isMUC", true);
				i.putExtra("serverName", result.serverName);
				if (result.message != null) {
					i.putExtra("msg_id", result.message.messageId);
				}
				// The access check runs only when sharing. For example, with files to share and no
				// share access the user sees a toast and stays here, though the message has
				// already been marked read; a plain result opens directly.
				if ((files != null && files.size() > 0) || forwardMsgId != null) {
					if (files != null && files.size() > 0) {
						i.putExtra("filesToBeShared", files);
					}
					if (forwardMsgId != null) {
						i.putExtra("com.welsanor.messaging.activities.FrsipShareToActivity.FORWARD_MSG_ID", forwardMsgId);
					}
					GroupAccessManager groupAccessManager = GroupAccessManager.getInstance();
					if (!groupAccessManager.canShareTo(this, result.groupId, result.serverName)) {
						Toast.makeText(this, R.string.share_to_group_no_access, Toast.LENGTH_LONG).show();
					} else {
						startActivity(i);
					}
				} else {
					startActivity(i);
				}
			}
		}
	}

	public final void setupSearchFragment() {
		androidx.fragment.app.Fragment existing = getSupportFragmentManager().findFragmentById(R.id.container_body);
		// After recreation the FragmentManager restores the fragment in container_body, so it is
		// reused instead of a second one being added; the presenter is always new.
		boolean restored = existing instanceof SearchMessagesFragment;
		SearchMessagesFragment tabFragment = restored ? (SearchMessagesFragment) existing : SearchMessagesFragment.newInstance();
		presenter = new SearchMessagesPresenter(getApplication(), tabFragment, this);
		if (!restored) {
			FragmentTransaction transaction =
					getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.container_body, tabFragment);
			transaction.commit();
		}
		presenter.setShareMode(filesToShare != null || forwardMsgId != null);
	}
}
