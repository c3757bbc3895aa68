package com.mivodor.dbot.util;

import java.util.function.Consumer;

/**
 * A Consumer that is mutable, only support one consumer at a time
 */
public class AtomicConsumer<T>{
    private Consumer<T> consumer;

    public AtomicConsumer(){

    }

    public AtomicConsumer(Consumer<T> consumer){
        this.set(consumer);
    }

    /**
     * Calling before any consumer is set, or after set(null), throws NullPointerException.
     */
    public void accept(T t) {
        consumer.accept(t);
    }

    public Consumer<T> getConsumer() {
        return consumer;
    }

    public void set(Consumer<T> consumer){
        this.consumer = consumer;
    }
}
