package com.solrator.identityGuard.mobilesc.sdk;

public class EncryptedRegisterLaunchUrlParams extends EncryptedLaunchUrlParams {
}
