// Stand-in for Play services' Result, not the real library: the outcome of a call, with its Status.
package com.google.android.gms.common.api;

public interface Result
{
	Status getStatus();
}
