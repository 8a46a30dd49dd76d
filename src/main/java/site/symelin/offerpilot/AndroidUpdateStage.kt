/*
 * Stages an in-app update can report, from checking through installing or failure.
 */
package site.symelin.offerpilot

internal enum class AndroidUpdateStage { Checking, Downloading, Ready, Permission, Installing, Confirmation, Failed }
