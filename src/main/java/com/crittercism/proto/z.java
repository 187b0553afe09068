/*
 * Holds a list of string elements whose backing list may store each one as a String, an h_2 or a
 * byte array. get turns the stored element into a String through h_2.e() or v.b, writing that
 * String back only when h_2.f() or v.a returns true. b(int) converts the other way and always
 * stores the h_2 it returns. Every mutator calls b() first. The static instance c has its
 * inherited flag a cleared and is published as b.
 */
package com.crittercism.proto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;

public final class z extends e0 implements aa, RandomAccess {
    private static final z c;
    public static final aa b;
    private final List<Object> d;

    // The requested capacity is ignored; the backing list always starts with room for 10 elements.
    private z(int capacity) {
        this(new ArrayList(10));
    }

    private z(ArrayList<Object> list) {
        this.d = list;
    }

    static {
        c = new z();
        c.a = false;
        b = c;
    }

    public z() {
        this(10);
    }

    public boolean a() {
        return super.a();
    }

    public void add(int i, Object obj) {
        String str = (String) obj;
        b();
        this.d.add(i, str);
        this.modCount++;
    }

    public boolean addAll(int i, java.util.Collection list) {
        b();
        // For a z source, c() yields its raw backing elements, so Strings, h_2 values and byte
        // arrays are copied as they are, without going through get.
        if (list instanceof aa) {
            list = ((aa) list).c();
        }
        boolean addAll = this.d.addAll(i, list);
        this.modCount++;
        return addAll;
    }

    public boolean addAll(java.util.Collection list) {
        // Appends at size(), so even an empty source still bumps modCount through the indexed
        // overload.
        return addAll(size(), list);
    }

    public void clear() {
        b();
        this.d.clear();
        this.modCount++;
    }

    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    public int hashCode() {
        return super.hashCode();
    }

    public Object get(int i) {
        Object obj = this.d.get(i);
        String str;
        if (obj instanceof String) {
            return (String) obj;
        }
        if (obj instanceof h_2) {
            h_2 element = (h_2) obj;
            str = element.e();
            if (element.f()) {
                this.d.set(i, str);
            }
            return str;
        }
        // Any element that is neither a String nor an h_2 is cast to byte[]; another type would
        // throw ClassCastException here.
        byte[] bArr = (byte[]) obj;
        str = v.b(bArr);
        if (v.a(bArr)) {
            this.d.set(i, str);
        }
        return str;
    }

    public Object remove(int i) {
        b();
        Object remove = this.d.remove(i);
        this.modCount++;
        // Returns the removed element converted to a String by a(Object), with nothing cached.
        return a(remove);
    }

    public Object set(int i, Object obj) {
        String str = (String) obj;
        b();
        return a(this.d.set(i, str));
    }

    public int size() {
        return this.d.size();
    }

    public void a(h_2 value) {
        b();
        this.d.add(value);
        this.modCount++;
    }

    public Object a(int i) {
        return this.d.get(i);
    }

    public h_2 b(int i) {
        Object obj = this.d.get(i);
        // For example, a stored String "x" is replaced by h_2.a("x"), so a later get(i) takes the
        // h_2 branch.
        h_2 converted = obj instanceof h_2 ? (h_2) obj : obj instanceof String ? h_2.a((String) obj) : h_2.a((byte[]) obj);
        if (converted != obj) {
            this.d.set(i, converted);
        }
        return converted;
    }

    public List<?> c() {
        return Collections.unmodifiableList(this.d);
    }

    public aa d() {
        // Returns a new ay wrapping this list when a() is true; otherwise returns this list
        // itself.
        return a() ? new ay(this) : this;
    }

    public boolean remove(Object obj) {
        return super.remove(obj);
    }

    public boolean removeAll(Collection<?> collection) {
        return super.removeAll(collection);
    }

    public boolean retainAll(Collection<?> collection) {
        return super.retainAll(collection);
    }

    public z(aa source) {
        // Sizes the backing list to the source's size before copying through addAll, which calls
        // b() before any element is added.
        this.d = new ArrayList(source.size());
        addAll(source);
    }

    /**
     * Uses the same three-way conversion as get, but never writes the result back.
     */
    private static String a(Object obj) {
        if (obj instanceof String) {
            return (String) obj;
        }
        if (obj instanceof h_2) {
            return ((h_2) obj).e();
        }
        return v.b((byte[]) obj);
    }
}
