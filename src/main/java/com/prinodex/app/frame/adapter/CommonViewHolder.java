/*
 * Declares an empty abstract base type that has no fields or methods.
 */
package com.prinodex.app.frame.adapter;

public abstract class CommonViewHolder
{
}
