package com.solrator.identityGuard.mobilesc.sdk;

public class EncryptedUpdateLaunchUrlParams extends EncryptedLaunchUrlParams {
}
