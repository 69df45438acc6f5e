package com.calterex.internal.mesh.client.api;

/**
 * API placeholder.
 *
 */
public class ApiPlaceholder
{

}
