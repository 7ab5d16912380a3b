/*
 * Asks the user to confirm deleting a roster contact and, on confirmation, starts the deletion and
 * updates the screen. The contact's display name comes from RosterHolder, and the dialog is built
 * inside a Runnable passed to ThreadUtils.runOnUiThread. A one-shot observer reports only
 * failures. The screen changes at once: either the activity finishes or the contact's fragment
 * gives way to the empty-state fragment.
 */
package com.cylevel.youchat.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.cylevel.youchat.App;
import com.cylevel.youchat.R;
import com.cylevel.youchat.chat.usecase.ChatUseCaseFactory;
import com.cylevel.youchat.domain.Result;
import com.cylevel.youchat.emptystate.EmptyStateFragment;
import com.cylevel.youchat.roster.manager.RosterHolder;
import com.cylevel.youchat.roster.RosterContact;

public class ContactDialogs {

	/**
	 * fragmentManager is read only when finishActivity is false, and the fragment helpers call it
	 * directly, so that case needs a non-null manager.
	 */
	public static void showDeleteContactDialog(
			@NonNull final Activity activity,
			@NonNull final String contactId,
			final boolean finishActivity,
			@Nullable final FragmentManager fragmentManager
	) {
		final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						dialog.cancel();
						break;
					case DialogInterface.BUTTON_POSITIVE:
						App.getCacheManager().trackDeleteContact();
						final LiveData<Result<Boolean>> data = ChatUseCaseFactory.createGroupsLoader().deleteContact(contactId);
						// observeForever has no lifecycle owner, so the observer removes itself on
						// the first non-null result; null emissions are skipped and it keeps
						// waiting.
						data.observeForever(new Observer<Result<Boolean>>() {
							@Override
							public void onChanged(@Nullable Result<Boolean> result) {
								if (result == null)
									return;

								data.removeObserver(this);
								// Success is silent; a failure shows the error's message resource
								// as a short toast.
								if (! result.isSuccess())
									Toast.makeText(activity, result.getError().getMessageResourceId(), Toast.LENGTH_SHORT).show();
							}
						});

						// The screen changes right away without waiting for the deletion result.
						if (finishActivity)
							activity.finish();
						else {
							removeContactFragment(fragmentManager, contactId);
							showEmptyFragment(fragmentManager);
						}
					default:
						break;
				}
			}
		};

		// Without a roster entry there is no display name for the message, so no dialog is shown
		// and nothing is deleted.
		final RosterContact rosterContact = RosterHolder.getRoster().getContact(contactId);
		if (rosterContact == null) {
			return;
		}

		ThreadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (activity == null)
					return;

				new AlertDialog.Builder(activity)
						.setMessage(String.format(activity.getString(R.string.contacts_delete_dialog_title), rosterContact.getDisplayName()))
						.setPositiveButton(R.string.action_delete, onClickListener)
						.setNegativeButton(R.string.action_cancel, onClickListener)
						.show();
			}
		});
	}

	public static void showDeleteContactDialog(
			@NonNull final Activity activity,
			@NonNull final String contactId,
			final boolean finishActivity
	) {
		showDeleteContactDialog(activity, contactId, finishActivity, null);
	}

	private static void showEmptyFragment(FragmentManager fragmentManager) {
		// The tag lookup stops a second empty-state fragment from replacing one already shown.
		Fragment emptyFragment = fragmentManager.findFragmentByTag("EmptyFragment");
		if (emptyFragment == null) {
			emptyFragment = EmptyStateFragment.newInstance();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.replace(R.id.detailContainer, emptyFragment, "EmptyFragment");
			transaction.commit();
		}
	}

	private static void removeContactFragment(FragmentManager fragmentManager, @NonNull String contactId){
		String fragmentTag = "";
		// Only ids containing "@youchat" and not "conference" get a tag, e.g. "user1@youchat"
		// becomes "ContactFragmentuser1@youchat".
		if(contactId.contains("@youchat")&&!contactId.contains("conference")){
			fragmentTag = "ContactFragment"+contactId;
		}
		Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
		if(fragment!=null){
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.remove(fragment);
			transaction.commit();
		}
	}

}
