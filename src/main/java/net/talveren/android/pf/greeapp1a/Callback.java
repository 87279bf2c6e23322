/*
 * A single no-argument action with no result, invoked through run.
 */
package net.talveren.android.pf.greeapp1a;

interface Callback {
	abstract void run();
}
