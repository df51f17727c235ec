package com.cyvevex.dp4mobile.common.managers;

import unnamed.ActivationException;
import unnamed.MessageTemplate;
import unnamed.AppHelpers;

/**
 * Checks a request before the flow manager opens its URL.
 */
final class RequestFilter
{
    private RequestFilter()
    {
    }

    /**
     * The URL must be present, start with a scheme and hold no placeholder left unreplaced.
     */
    static void check(final MessageTemplate request) throws ActivationException
    {
        final String url = request == null ? null : request.getUrl();
        if (AppHelpers.isNullOrEmpty(url) || url.indexOf(':') <= 0 || url.contains("%_"))
        {
            throw new ActivationException("Unable to process the URL request. " + url);
        }
    }
}
