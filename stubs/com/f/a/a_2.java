// Stand-in for an unnamed client library object (shrunk name kept as the app reads it); a is its one instance.
package com.f.a;

public final class a_2 {
    public static final a_2 a = new a_2();

    private a_2() {
    }
}
