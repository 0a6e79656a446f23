/*
 * Writes and scans length-prefixed fields in a Parcel. Each field starts with a header of two
 * ints, a length placeholder followed by the key. startField back-patches the previous field's
 * length once the next field begins. seekTo walks headers from position to end, and startSection
 * creates a child bounded by this instance's progress that shares the three inherited maps.
 */
package parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

import p.f_2;
import text.StringConcat;

public final class ParcelWriter extends ParcelBase {
  public final Parcel parcel;
  
  public final int start;
  
  public final int end;
  
  public final SparseIntArray positions;
  
  public int currentKey;
  
  public int position;
  
  public final String tag;
  
  public int readKey;
  
  public ParcelWriter(Parcel paramParcel, int paramInt1, int paramInt2, String paramString, f_2 paramMap1, f_2 paramMap2, f_2 paramMap3) {
    super(paramMap1, paramMap2, paramMap3);
    this.positions = new SparseIntArray();
    // -1 means no field is open and no header has been read yet, so the first startField skips
    // back-patching.
    this.currentKey = -1;
    this.readKey = -1;
    this.parcel = paramParcel;
    this.start = paramInt1;
    this.end = paramInt2;
    this.position = paramInt1;
    this.tag = paramString;
  }
  
  public ParcelWriter(Parcel paramParcel) {
    // Covers the parcel from its current data position to its data size, with an empty tag and
    // three new f_2 instances.
    this(paramParcel, paramParcel.dataPosition(), paramParcel.dataSize(), "", new f_2(0), new f_2(0), new f_2(0));
  }
  
  // Closes the previous field by back-patching its length, then writes a header for the new one.
  @Override
  public final void startField(int paramInt) {
    int i = this.currentKey;
    SparseIntArray sparseIntArray = this.positions;
    Parcel parcel = this.parcel;
    if (i >= 0) {
      i = sparseIntArray.get(i);
      int j = parcel.dataPosition();
      parcel.setDataPosition(i);
      // The length is measured from the header start: a header at 100 with the current position at
      // 140 stores 40, header included.
      parcel.writeInt(j - i);
      // Restoring the write position makes the new header follow the previous field's data.
      parcel.setDataPosition(j);
    } 
    this.currentKey = paramInt;
    sparseIntArray.put(paramInt, parcel.dataPosition());
    // Zero is a placeholder until the next startField patches it.
    parcel.writeInt(0);
    parcel.writeInt(paramInt);
  }
  
  @Override
  public final boolean seekTo(int paramInt) {
    while (true) {
      int i = this.position;
      int j = this.end;
      // At the end of the range, a match still counts if the last header read carried the wanted
      // key.
      if (i >= j)
        return (this.readKey == paramInt) ? true : false; 
      if (this.readKey == paramInt)
        return true; 
      // Keys are compared as decimal strings, so with readKey 12 and target 3 scanning continues
      // because "12" sorts before "3"; a key that sorts after the target ends the search.
      if (String.valueOf(this.readKey).compareTo(String.valueOf(paramInt)) > 0)
        return false; 
      i = this.position;
      Parcel parcel = this.parcel;
      parcel.setDataPosition(i);
      j = parcel.readInt();
      this.readKey = parcel.readInt();
      // The stored length includes the header, so advancing by it lands on the next header.
      this.position += j;
    } 
  }
  
  @Override
  public final ParcelWriter startSection() {
    Parcel parcel = this.parcel;
    int i = parcel.dataPosition();
    int j = this.position;
    int k = j;
    // An instance whose position hasn't moved from start hands its whole range to the child.
    if (j == this.start)
      k = this.end; 
    return new ParcelWriter(parcel, i, k, StringConcat.concat(this.tag, "  ", new StringBuilder()), this.first, this.second, this.third);
  }
}
