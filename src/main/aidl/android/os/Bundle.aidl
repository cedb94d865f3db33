// Declares the framework's Bundle to the aidl tool (Debian's aidl has no framework.aidl).
package android.os;

parcelable Bundle;
