/*
 * Bundles a Status with either a payload or an ApiError, so callers can branch on one object. The
 * static loading, success and error factories forward to the shared Companion, which builds each
 * instance. success sets data and leaves error null. error sets the error and leaves data null.
 * loading sets data from its argument, which is null in the static form.
 */
package com.welsanor.frsiplibrary.network.retro;

import kotlin.enums.EnumEntriesKt;

import unnamed.ApiError;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.enums.EnumEntries;

/**
 * A generic class that holds a value with its loading status.
 */
public final class Result<T> {
    public static final Companion Companion = new Companion(null);
    public final Status status;
    public final T data;
    public final ApiError error;

    /**
     * This marker overload forwards to the main constructor after an unchecked cast of data to T.
     */
    public Result(Status status, Object data, ApiError error, DefaultConstructorMarker marker) {
        this(status, (T) data, error);
    }

    public Result(Status status, T data, ApiError error) {
        this.status = status;
        this.data = data;
        this.error = error;
    }

    public final Status getStatus() {
        return status;
    }

    public final T getData() {
        return data;
    }

    public final ApiError getError() {
        return error;
    }

    public static <T> Result<T> loading() {
        return Companion.loading(null);
    }

    public static <T> Result<T> success(T data) {
        return Companion.success(data);
    }

    public static <T> Result<T> error(ApiError error) {
        return Companion.error(error);
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }

        public final <T> Result<T> loading(T data) {
            return new Result<T>(Status.LOADING, data, null);
        }

        /**
         * Bit 1 of mask marks an omitted data argument and replaces it with null. Other bits and
         * marker are ignored.
         */
        public static Result loading$default(Companion companion, Object data, int mask, Object marker) {
            if ((mask & 1) != 0) {
                data = null;
            }
            return companion.loading(data);
        }

        public final <T> Result<T> success(T data) {
            return new Result<T>(Status.SUCCESS, data, null);
        }

        public final <T> Result<T> error(ApiError error) {
            return new Result<T>(Status.ERROR, null, error);
        }
    }

    public enum Status {
        SUCCESS,
        ERROR,
        LOADING;

        /**
         * Built once from values(), so getEntries hands out the same list on every call, in
         * declaration order.
         */
        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

        public static EnumEntries<Status> getEntries() {
            return $ENTRIES;
        }
    }
}
