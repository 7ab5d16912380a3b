/*
 * Lazily creates the deletion helpers and hands out one shared instance of each. Each getter
 * builds its object on the first call and returns that same object afterwards. The two
 * DeleteScheduler types come from different packages and cannot be swapped for each other.
 */
package com.cylevel.youchat.dto;

import com.cylevel.youchat.deletion.scheduler.DeleteScheduler;
import com.cylevel.youchat.deletion.scheduler.DeleteSchedulerFactory;
import com.cylevel.youchat.selfdelete.domain.worker.DeleteRequestMapper;
import com.cylevel.youchat.selfdelete.domain.worker.DeleteWorkEnqueuer;

public class ServiceHolder {
	private static DeleteScheduler expiredMessageWorker;
	private static DeleteWorkEnqueuer messageDeleteWorker;
	private static DeleteRequestMapper workerScheduler;
	private static com.cylevel.youchat.selfdelete.domain.worker.DeleteScheduler deleteScheduler;

	public static com.cylevel.youchat.selfdelete.domain.worker.DeleteScheduler getExpiredMessageWorker() {
		if (deleteScheduler == null) {
			deleteScheduler = new com.cylevel.youchat.selfdelete.domain.worker.DeleteScheduler();
		}

		return deleteScheduler;
	}

	public static DeleteWorkEnqueuer getMessageDeleteWorker() {
		if (messageDeleteWorker == null) {
			messageDeleteWorker = new DeleteWorkEnqueuer();
		}

		return messageDeleteWorker;
	}

	public static DeleteRequestMapper getWorkerScheduler() {
		if (workerScheduler == null) {
			workerScheduler = new DeleteRequestMapper();
		}

		return workerScheduler;
	}

	/**
	 * The field named expiredMessageWorker backs this getter, and its scheduler is built through
	 * DeleteSchedulerFactory. By contrast, getExpiredMessageWorker returns the selfdelete-package
	 * scheduler.
	 */
	public static DeleteScheduler getDeleteScheduler() {
		if (expiredMessageWorker == null) {
			expiredMessageWorker = new DeleteSchedulerFactory().create();
		}

		return expiredMessageWorker;
	}
}
