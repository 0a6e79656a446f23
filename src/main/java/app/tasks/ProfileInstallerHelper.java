/*
 * Bundles many small callbacks in one class, and the kind field picks the behaviour wherever a
 * method depends on it. It converts hex text and plain strings into byte boxes, compares local and
 * remote install versions, logs profile-install result codes, reads flag values and reader values
 * by kind, and supplies fresh executors, clock readings and operations. parseFields walks a
 * response list through a FieldTracker, bracketing the list, each non-null item and each item's
 * flag field with begin and end calls. It turns each item into a ResultEntry whose status name is
 * mapped to a numeric code.
 */
package app.tasks;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.SystemClock;
import android.print.PrintAttributes;
import android.util.Log;

import androidx.fragment.app.S_2;

import app.bytes.ByteArrayBox;
import app.checks.Preconditions;
import app.collections.CollectionUtils;
import app.collections.ListUtils;
import app.concurrent.ExecutorHolder;
import app.factories.Factory;
import app.factories.Notifier;
import app.flags.FlagProvider;
import app.hex.HexUtils;
import app.install.InstallResult;
import app.install.InstallStateChecker;
import app.install.InstallStateSource;
import app.logging.ResultLogger;
import app.operation.Operation;
import app.operationimpl.OperationBuilder;
import app.opfactory.OperationFactory;
import app.readers.ValueReader;
import app.records.FieldValue;
import app.records.RecordValue;
import app.records.ResponseField;
import app.results.FieldSchema;
import app.results.FieldsResult;
import app.results.ResultEntry;
import app.sidecar.MessageReader;
import app.state.StateListener;
import app.status.StatusEvent;
import app.status.StatusEventListener;
import app.support.RequestHolder;
import app.text.CharsetHolder;
import app.time.Clock;
import app.tracking.EventApplier;
import app.tracking.FieldTracker;

import com.google.android.gms.internal.measurement.B3;
import com.google.android.gms.internal.measurement.i3_2;
import com.google.android.gms.internal.measurement.k3_2;
import com.google.android.gms.internal.measurement.z3;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

public class ProfileInstallerHelper implements ProfileInstallerCallback, EventApplier, ValueReader, Factory, FlagProvider, StateListener, Clock, ResultLogger, OperationFactory, InstallStateChecker, Notifier {
    public static ProfileInstallerHelper instance;
    public static ProfileInstallerHelper cachedInstance;
    /**
     * Selects the branch taken in getFlagValue and readValue; it is set once by a constructor and
     * cannot change afterwards.
     */
    public final int kind;

    public ProfileInstallerHelper(int type) {
        this.kind = type;
    }

    public static void checkMessage(String message, Object... objArr) {
        Preconditions.requireParameter("message", message);
        Object[] copyOf = Arrays.copyOf(objArr, objArr.length);
    }

    /**
     * Decodes two characters per byte, the first as the high four bits and the second as the low
     * four; an odd length throws before any decoding. For digit values 1 and 15, the byte is (1 <<
     * 4) + 15 = 31.
     */
    public static ByteArrayBox hexToBytes(String str) {
        if (str.length() % 2 != 0) {
            throw new IllegalArgumentException("Unexpected hex string: ".concat(str).toString());
        }
        int length = str.length() / 2;
        byte[] bArr = new byte[length];
        for (int i = 0; i < length; i++) {
            bArr[i] = (byte) (HexUtils.decodeDigit(str.charAt((i * 2) + 1)) + (HexUtils.decodeDigit(str.charAt(i * 2)) << 4));
        }
        return new ByteArrayBox(bArr);
    }

    /**
     * Encodes with CharsetHolder.DEFAULT and also stores the source string in the box's text
     * field, so the box carries both forms; a null string fails the receiver check first.
     */
    public static ByteArrayBox stringToBytes(String str) {
        Preconditions.requireReceiver("<this>", str);
        byte[] bytes = str.getBytes(CharsetHolder.DEFAULT);
        Preconditions.requireExpression("this as java.lang.String).getBytes(charset)", bytes);
        ByteArrayBox byteArrayBox = new ByteArrayBox(bytes);
        byteArrayBox.text = str;
        return byteArrayBox;
    }

    @Override
    public InstallResult compareInstallState(Context context, String str, InstallStateSource installStateSource) {
        InstallResult installResult = new InstallResult();
        installResult.localVersion = installStateSource.getLocalVersion(context, str);
        installResult.remoteVersion = installStateSource.getRemoteVersion(context, true, str);
        int i = installResult.localVersion;
        // The both-zero test must come first, because 0 >= 0 would otherwise yield -1. For
        // example, local 3 and remote 5 give 1, while local 5 and remote 5 give -1.
        installResult.selection = (i == 0 && installResult.remoteVersion == 0) ? 0 : i >= installResult.remoteVersion ? -1 : 1;
        return installResult;
    }

    @Override
    public long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    @Override
    public Object get() {
        return new ExecutorHolder(3, Executors.newSingleThreadExecutor());
    }

    @Override
    public Object getFlagValue() {
        switch (this.kind) {
            case 0:
                i3_2.b.get();
                return Integer.valueOf((int) ((Long) k3_2.t.a()).longValue());
            case 1:
                i3_2.b.get();
                Object obj = k3_2.A.a();
                obj.getClass();
                return (Boolean) obj;
            case 2:
                z3.b.get();
                Object obj2 = B3.b.a();
                obj2.getClass();
                return (Boolean) obj2;
            default:
                z3.b.get();
                Object obj3 = B3.c.a();
                obj3.getClass();
                return (Boolean) obj3;
        }
    }

    /**
     * Flag 64 is PackageManager.GET_SIGNATURES, which asks for the signatures array to be filled;
     * an unknown package name throws NameNotFoundException.
     */
    public Signature[] getSignatures(PackageManager packageManager, String str) throws PackageManager.NameNotFoundException {
        return packageManager.getPackageInfo(str, 64).signatures;
    }

    @Override
    public void logDiagnosticCompressed() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    @Override
    public void logResultCode(int i, Serializable serializable) {
        String str;
        switch (i) {
            case 1:
                str = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                str = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                str = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                str = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                str = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                str = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                str = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                str = "RESULT_PARSE_EXCEPTION";
                break;
            case 9:
            default:
                // Code 9 and any code outside 1 to 11 log an empty message.
                str = "";
                break;
            case 10:
                str = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                str = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
        }
        if (i != 6) {
            if (i != 7) {
                if (i != 8) {
                    Log.d("ProfileInstaller", str);
                    return;
                }
            }
        }
        Log.e("ProfileInstaller", str, (Throwable) serializable);
    }

    @Override
    public Operation createOperation(ProfileInstallerHelper profileInstallerHelper) {
        return new OperationBuilder(1);
    }

    @Override
    public void apply(Object obj) {
        ((StatusEventListener) obj).onStatusEvent(StatusEvent.SCHEDULED);
    }

    @Override
    public Object readValue(MessageReader messageReader) {
        switch (this.kind) {
            case 8:
                return (RecordValue) messageReader.readObject(true, new ObjectHolder(7));
            default:
                Preconditions.requireParameter("reader", messageReader);
                return messageReader.readNext();
        }
    }

    /**
     * Reads the first FieldsResult field as a list and builds one ResultEntry per element. A null
     * list gives a FieldsResult holding null, and null elements stay null in the result. The
     * tracker gets beginField first and endField last; in between come beginItem and endItem for
     * each non-null item, then endList when the list is non-null.
     */
    public Object parseFields(RequestHolder requestHolder) {
        ArrayList arrayList;
        ResponseField listField = FieldsResult.FIELDS[0];
        Preconditions.requireParameter("field", listField);
        RequestHolder.checkNoValues(listField);
        ObjectHolder objectHolder = (ObjectHolder) requestHolder.source;
        List list = (List) objectHolder.readField(requestHolder.separator, listField);
        RequestHolder.validateNonNull(list, listField);
        FieldTracker fieldTracker = (FieldTracker) requestHolder.options;
        FieldSchema fieldSchema = (FieldSchema) requestHolder.key;
        fieldTracker.beginField(listField, fieldSchema);
        if (list == null) {
            fieldTracker.getClass();
            arrayList = null;
        } else {
            // The result is pre-sized from the source list's size hint and later wrapped as
            // unmodifiable, so callers cannot change the entries.
            ArrayList arrayList2 = new ArrayList(CollectionUtils.sizeHint(list));
            int i = 0;
            for (Object obj : list) {
                int i2 = i + 1;
                // i turns negative only after int overflow past 2147483647 elements, and that case
                // is reported through ListUtils before anything is added.
                if (i < 0) {
                    ListUtils.throwIndexOverflow();
                    throw null;
                }
                fieldTracker.getClass();
                ResultEntry entry;
                if (obj == null) {
                    entry = null;
                } else {
                    fieldTracker.beginItem(obj, listField);
                    // Each item gets its own RequestHolder that combines the item with the
                    // parent's schema, object holder, payload and tracker, so the item's fields
                    // are read in the same context as the list.
                    RequestHolder entryHolder = new RequestHolder((FieldSchema) requestHolder.key, obj, objectHolder, (FieldValue) requestHolder.payload, (FieldTracker) requestHolder.options);
                    ResponseField[] entryFields = ResultEntry.FIELDS;
                    // Until a name matches, status doubles as the array index; it stays 0 when the
                    // status name is null.
                    int status = 0;
                    String firstText = entryHolder.readString(entryFields[0]);
                    String statusName = entryHolder.readString(entryFields[1]);
                    if (statusName != null) {
                        // Maps the status name to its code; a name that matches none becomes 10 ("$UNKNOWN")
                        int[] codes = S_2.c(10);
                        int length = codes.length;
                        while (true) {
                            // Running past the end of the codes without a match sets status to 10.
                            if (status >= length) {
                                status = 10;
                                break;
                            }
                            int code = codes[status];
                            String name;
                            switch (code) {
                                case 1:
                                    name = "OK";
                                    break;
                                case 2:
                                    name = "OK_SCHEMA_WARNING";
                                    break;
                                case 3:
                                    name = "ERROR_JSON_PARSING";
                                    break;
                                case 4:
                                    name = "ERROR_SCHEMA";
                                    break;
                                case 5:
                                    name = "ERROR_LOG_TOO_LARGE";
                                    break;
                                case 6:
                                    name = "ERROR_INVALID_TIME";
                                    break;
                                case 7:
                                    name = "ERROR_SOURCE";
                                    break;
                                case 8:
                                    name = "ERROR_STORAGE";
                                    break;
                                case 9:
                                    name = "ERROR_OTHER";
                                    break;
                                case 10:
                                    name = "$UNKNOWN";
                                    break;
                                default:
                                    throw null;
                            }
                            // The comparison is case-sensitive. For example, "ERROR_SCHEMA" stops
                            // the loop at the element whose code is 4, so status becomes 4, while
                            // "error_schema" matches nothing and ends as 10.
                            if (name.equals(statusName)) {
                                status = code;
                                break;
                            }
                            status++;
                        }
                    }
                    String secondText = entryHolder.readString(entryFields[2]);
                    ResponseField flagField = entryFields[3];
                    Preconditions.requireParameter("field", flagField);
                    RequestHolder.checkNoValues(flagField);
                    // The flag is read directly instead of through readString, and the begin and
                    // end calls that follow bracket no nested reads.
                    Boolean flag = (Boolean) ((ObjectHolder) entryHolder.source).readField(entryHolder.separator, flagField);
                    RequestHolder.validateNonNull(flag, flagField);
                    FieldTracker entryTracker = (FieldTracker) entryHolder.options;
                    FieldSchema entrySchema = (FieldSchema) entryHolder.key;
                    entryTracker.beginField(flagField, entrySchema);
                    entryTracker.endField(flagField, entrySchema);
                    // Unboxing throws NullPointerException when the flag field was null.
                    boolean flagValue = flag;
                    // ResultEntry takes the status code first, then the strings from fields 0 and
                    // 2, then the flag from field 3.
                    entry = new ResultEntry(status, firstText, secondText, flagValue);
                    fieldTracker.endItem(obj, listField);
                }
                arrayList2.add(entry);
                i = i2;
            }
            arrayList = arrayList2;
            // endList runs only for a non-null list, after every item and before the closing
            // endField.
            fieldTracker.endList(list);
        }
        fieldTracker.endField(listField, fieldSchema);
        return new FieldsResult(arrayList != null ? Collections.unmodifiableList(arrayList) : null);
    }

    /**
     * Fixes kind at 16, which no switch case names, so getFlagValue takes its default branch and
     * readValue its non-8 branch; the attributes are not stored.
     */
    public ProfileInstallerHelper(PrintAttributes attributes) {
        this.kind = 16;
    }
}
