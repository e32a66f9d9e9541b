package com.prinodex.app.frame.util;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Runs a piece of work on RxJava's io scheduler and reports back on the main thread.
 */
public class RxJavaUtil {

    public interface OnRxAndroidListener<T> {
        /**
         * Runs in the background; whatever it throws goes to onError.
         */
        T doInBackground() throws Throwable;

        void onFinish(T result);

        void onError(Throwable e);
    }

    public static <T> void run(OnRxAndroidListener<T> listener) {
        Observable.create((Observable.OnSubscribe<T>) subscriber -> {
            try {
                T result = listener.doInBackground();
                subscriber.onNext(result);
                subscriber.onCompleted();
            } catch (Throwable e) {
                subscriber.onError(e);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(listener::onFinish, listener::onError);
    }
}
