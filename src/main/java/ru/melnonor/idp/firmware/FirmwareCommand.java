/*
 * Protocol steps recorded as a device's last issued firmware command.
 */
package ru.melnonor.idp.firmware;

public enum FirmwareCommand {
    FIRMWARE_CMD_NONE,
    FIRMWARE_CMD_BOOT_SER,
    FIRMWARE_CMD_CRC,
    FIRMWARE_CMD_WRITE,
    FIRMWARE_CMD_RS485,
    FIRMWARE_CMD_VER_INFO,
}
