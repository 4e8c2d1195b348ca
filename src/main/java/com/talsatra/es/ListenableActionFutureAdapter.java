/*
 * Wraps an Elasticsearch ListenableActionFuture as a Guava ListenableFuture. Cancel, isDone and
 * get calls go straight to the wrapped future. Guava listeners are queued in an ExecutionList,
 * which the constructor arranges to run once the wrapped future reports a response or a failure.
 */
package com.talsatra.es;

import com.google.common.util.concurrent.ExecutionList;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ListenableActionFuture;

/**
 * Adapts an elasticsearch future to a Guava {@link ListenableFuture}.
 */
public class ListenableActionFutureAdapter<V> implements ListenableFuture<V> {
	/**
	 * Guava's ExecutionList runs queued listeners when execute() is called, and runs any listener
	 * added afterwards at once on its executor.
	 */
	private final ExecutionList executionList = new ExecutionList();
	private final ListenableActionFuture<V> esFuture;

	/**
	 * Create adapter for elasticsearch future.
	 *
	 * @param esFuture future to wrap, cannot be null
	 */
	public ListenableActionFutureAdapter(ListenableActionFuture<V> esFuture) {
		this.esFuture = Objects.requireNonNull(esFuture);
		// Both outcomes trigger the same run, because listeners read the result or the failure
		// themselves through get.
		this.esFuture.addListener(new ActionListener<V>() {
			@Override
			public void onResponse(V response) {
				executionList.execute();
			}

			@Override
			public void onFailure(Throwable e) {
				executionList.execute();
			}
		});
	}

	@Override
	public void addListener(Runnable listener, Executor executor) {
		executionList.add(listener, executor);
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		return esFuture.cancel(mayInterruptIfRunning);
	}

	@Override
	public boolean isCancelled() {
		return esFuture.isCancelled();
	}

	@Override
	public boolean isDone() {
		return esFuture.isDone();
	}

	@Override
	public V get() throws InterruptedException, ExecutionException {
		return esFuture.get();
	}

	@Override
	public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		return esFuture.get(timeout, unit);
	}

	@Override
	public String toString() {
		return "ListenableActionFutureAdapter{" +
			esFuture.toString() +
			'}';
	}
}
