package com.umeng.analytics.social;

/**
 * Stand-in for the Umeng social service type, which no registry serves; the app only declares a
 * field of it.
 */
public interface UMSocialService {
}
