package com.lanrilor.core.compliance

/**
 * The name of the Compliance model
 */
private const val MODEL_NAME = "AWCompliance model"
