// Stand-in for the context the PDF kit's renderer (not rebuilt) runs an action in: only the type its action executors take.
package com.pspdfkit.annotations.actions;

public class ActionContext {
}
