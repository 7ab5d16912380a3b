/*
 * Holds the profile and settings state of the main menu as one SingleLiveEvent per value, shared
 * between screens through a ViewModel. Callers push values through the public setters, which call
 * setValue, and observe them through the getters. Most getters are package-private, and several
 * hand out the mutable object itself, so code holding them can also set values directly. The
 * nested factory builds instances for ViewModelProvider.
 */
package com.cylevel.youchat.chat;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import android.support.annotation.NonNull;

import com.cylevel.youchat.chat.fragment.MeSettingsFragment;
import com.cylevel.youchat.chats.list.ConversationItem;
import com.cylevel.youchat.roster.RosterContact;
import com.cylevel.youchat.util.SingleLiveEvent;

public class MainMenuViewModel extends ViewModel {

	/**
	 * Each field is created here and never replaced, so an observer registered once keeps
	 * receiving later values.
	 */
	private MutableLiveData<ConversationItem> profile = new SingleLiveEvent<>();
	private MutableLiveData<RosterContact> item = new SingleLiveEvent<>();
	private MutableLiveData<MeSettingsFragment.SettingsPages> settingsPage = new SingleLiveEvent<>();
	private MutableLiveData<String> displayName = new SingleLiveEvent<>();
	private MutableLiveData<String> email = new SingleLiveEvent<>();
	private MutableLiveData<String> status = new SingleLiveEvent<>();
	private MutableLiveData<String> nickname = new SingleLiveEvent<>();
	private MutableLiveData<String> username = new SingleLiveEvent<>();
	private MutableLiveData<String> bio = new SingleLiveEvent<>();
	private MutableLiveData<String> region = new SingleLiveEvent<>();
	private MutableLiveData<String> birthday = new SingleLiveEvent<>();
	private MutableLiveData<Boolean> muted = new SingleLiveEvent<>();
	private MutableLiveData<Boolean> blocked = new SingleLiveEvent<>();

	/**
	 * These setters use setValue, which LiveData allows only on the main thread.
	 */
	public void setSettingsPage(MeSettingsFragment.SettingsPages settingsPage) {
		this.settingsPage.setValue(settingsPage);
	}

	public void setProfile(ConversationItem profile) {
		this.profile.setValue(profile);
	}

	public void setItem(RosterContact item) {
		this.item.setValue(item);
	}

	public void setUsername(String username) {
		this.username.setValue(username);
	}

	public void setMuted(boolean muted) {
		this.muted.setValue(muted);
	}

	/**
	 * Returns the mutable event itself, so code in this package can also call setValue on it.
	 */
	MutableLiveData<String> getUsername() {
		return this.username;
	}

	public void setBio(String bio) {
		this.bio.setValue(bio);
	}

	public void setBlocked(boolean blocked) {
		this.blocked.setValue(blocked);
	}

	/**
	 * Exposed as read-only LiveData, unlike most getters, so through this type the value can be
	 * changed only by its setter.
	 */
	LiveData<ConversationItem> getProfile() {
		return this.profile;
	}

	public void setEmail(String email) {
		this.email.setValue(email);
	}

	LiveData<RosterContact> getItem() {
		return this.item;
	}

	public void setStatus(String status) {
		this.status.setValue(status);
	}

	MutableLiveData<String> getBio() {
		return this.bio;
	}

	public void setBirthday(String birthday) {
		this.birthday.setValue(birthday);
	}

	MutableLiveData<String> getEmail() {
		return this.email;
	}

	public void setDisplayName(String displayName) {
		this.displayName.setValue(displayName);
	}

	MutableLiveData<String> getStatus() {
		return this.status;
	}

	public void setNickname(String nickname) {
		this.nickname.setValue(nickname);
	}

	public MutableLiveData<String> getBirthday() {
		return this.birthday;
	}

	public void setRegion(String region) {
		this.region.setValue(region);
	}

	public MutableLiveData<Boolean> getMuted() {
		return this.muted;
	}

	MutableLiveData<MeSettingsFragment.SettingsPages> getSettingsPage() {
		return settingsPage;
	}

	MutableLiveData<String> getDisplayName() {
		return this.displayName;
	}

	MutableLiveData<String> getNickname() {
		return nickname;
	}

	public MutableLiveData<Boolean> getBlocked() {
		return this.blocked;
	}

	public MutableLiveData<String> getRegion() {
		return this.region;
	}

	/**
	 * Ignores modelClass and always builds a MainMenuViewModel. The unchecked cast therefore holds
	 * only when that class is requested, and any other class fails where the caller uses the
	 * result.
	 */
	static class MainMenuViewModelFactory implements ViewModelProvider.Factory {

		@NonNull
		@Override
		public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
			return (T) new MainMenuViewModel();
		}
	}
}
