/*
 * Streams contact cards for users the caller has asked about. request and requestLocal emit a
 * stored card at once when one exists. The vCard service's update stream, subscribed at
 * construction, forwards only cards whose sender is in requested. Users are never removed from
 * requested, so later updates for the same user keep coming through.
 */
package com.cylevel.youchat.vcard2;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;

import java.util.HashSet;
import java.util.Set;

import com.cylevel.youchat.vcard2.model.Contact;
import com.cylevel.youchat.roster.manager.VCardService;

import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class VCardLoader {
	private Set<String> requested = new HashSet<>();
	private PublishSubject<Contact> subject;
	private VCardRepository repository;
	private Disposable subscription;
	private VCardService client;

	VCardLoader(VCardRepository repository, VCardService client) {
		this.repository = repository;
		this.client = client;
		this.subscribe();
	}

	private void subscribe() {
		this.createSubject();
		this.subscription = client.getVCardUpdates().subscribe(new Consumer<VCard>() {
			@Override
			public void accept(VCard vCard) {
				if (!requested.contains(vCard.getFrom()))
					return;

				subject.onNext(Contact.fromVCard(vCard));
			}
		});
	}

	private void createSubject() {
		this.subject = PublishSubject.create();
	}

	public void dispose() {
		if ((subscription != null) && !subscription.isDisposed())
			subscription.dispose();
	}

	public void request(String user) {
		requested.add(user);

		Contact cache = repository.fetch(user);

		if (cache != null)
			subject.onNext(cache);
	}

	/**
	 * A PublishSubject replays nothing. Subscribe before calling request or requestLocal, because
	 * a card emitted inside those calls reaches only subscribers that already exist.
	 */
	public Observable<Contact> observe() {
		return subject;
	}

	public void requestLocal(String user) {
		requested.add(user);

		Contact cache = repository.getCached(user);

		if (cache != null)
			subject.onNext(cache);
	}
}
