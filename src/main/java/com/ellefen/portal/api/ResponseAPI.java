package com.ellefen.portal.api;

/** An answer of the configuration tool's back end. */
public interface ResponseAPI
{
}
