// Stand-in for Commit451 Reptar's Result: a value that may be absent (an empty Result holds null).
package com.commit451.result;

public class Result<T> {

    private final T value;

    public Result() {
        this(null);
    }

    public Result(T value) {
        this.value = value;
    }

    public boolean isSuccess() {
        return value != null;
    }

    public T getValue() {
        return value;
    }
}
