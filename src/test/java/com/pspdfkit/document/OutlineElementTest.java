package com.pspdfkit.document;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class OutlineElementTest {

    @Test
    public void equalElementsHashAlike() {
        OutlineElement leaf = new OutlineElement.Builder("Chapter 1").build();
        OutlineElement withChild = new OutlineElement.Builder("Chapter 1")
                .setChildren(Collections.singletonList(new OutlineElement.Builder("Section 1.1").build()))
                .build();

        Set<OutlineElement> set = new HashSet<>();
        set.add(leaf);

        assertEquals(leaf.equals(withChild), set.contains(withChild));
    }
}
