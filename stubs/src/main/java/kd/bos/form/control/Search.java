// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.form.control;

/** The search box of a list page; the view routes its text to the plug-ins' search. */
public class Search extends Control {
}
