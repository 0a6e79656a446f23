package com.dortatix.framework.services.transfer;

/**
 * This class describes the possible situations of transferable files.
 */
public enum TransferableContentItemStatus {
    Ok,
    MissingPermission,
    MissingContent,
    GeneralError,
    NotSupported
}
