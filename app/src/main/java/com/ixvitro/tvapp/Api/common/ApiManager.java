/*
 * Hands out one IxvitroApiInterface, created as an IxvitroApiImplement on the first
 * getIxvitroApi() call and reused after.
 */
package com.ixvitro.tvapp.Api.common;

public class ApiManager
{
    private static IxvitroApiInterface ixvitroApi;
    public static IxvitroApiInterface getIxvitroApi()
    {
        if (ixvitroApi == null)
            ixvitroApi = new IxvitroApiImplement();
        return ixvitroApi;
    }
}
