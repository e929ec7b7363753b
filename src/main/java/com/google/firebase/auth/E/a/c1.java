/*
 * Stateless singleton m0. a() returns the one instance created when the class loads.
 */
package com.google.firebase.auth.E.a;

public final class c1 implements m0 {

    private static final c1 a = new c1();

    private c1(){}

    public static c1 a(){
        return a;
    }
}
