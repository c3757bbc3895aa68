/*
 * Waits for two values delivered separately, then hands both to the BiConsumer. Neither value is
 * cleared, so each later collect call fires it again.
 */
package com.mivodor.dbot.util;

import java.util.function.BiConsumer;

public class DualObjectCollector<T1, T2> {
    private T1 o1 = null;
    private T2 o2 = null;

    private BiConsumer<T1, T2> consumer;

    public DualObjectCollector(BiConsumer<T1, T2> consumer){
        this.consumer=consumer;
    }

    public void collect1(T1 o){
        this.o1=o;
        check();
    }

    public void collect2(T2 o){
        this.o2=o;
        check();
    }

    private void check(){
        if (o1!=null && o2!=null){
            consumer.accept(o1, o2);
        }
    }
}
