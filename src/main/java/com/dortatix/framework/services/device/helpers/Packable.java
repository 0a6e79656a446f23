/*
 * Packs bytes, shorts, ints, strings and other Packables into a growable byte buffer and reads
 * them back by absolute position. Every Add method ends in AddByte, which calls PrepareForAdd so
 * the buffer grows before each write. m_pos is both the write cursor and the count of valid bytes
 * that GetSize, GetArray and the readers respect. Multi-byte values follow m_endian: when it is
 * false the low part is written first, and when it is true the high part is written first.
 */
package com.dortatix.framework.services.device.helpers;

public class Packable 
{
    byte[] m_buf;
    int m_pos;
    int m_bufSize;
    /**
     * Init sets this to false (low byte first); the Get methods must see the same value the Add
     * methods used.
     */
    boolean m_endian;

    public Packable()
    {
        Init();
    }

    public void Init()
    {
        m_pos = 0;
        m_bufSize = 128;
        m_buf = new byte[m_bufSize];
        m_endian = false;
    }

    public void AddByte(byte b)
    {
        PrepareForAdd(1);
        m_buf[m_pos++] = b;
    }

    public byte GetByte(int pos)
    {
        return m_buf[pos];
    }    

    public void AddShort(short s)
    {
        byte l = (byte) s;
        byte h = (byte) ( s >> 8);
        
        if (m_endian) {
            AddByte(h);
            AddByte(l);
        } 
        else {
            AddByte(l);
            AddByte(h);
        }
    }

    @SuppressWarnings("unused")
    public short GetShort(int pos)
    {
        // The local named l receives the byte that ends up in the high half: with m_endian false,
        // AddShort((short)0x1234) stores 0x34 then 0x12, so here h=0x34 and l=0x12, giving
        // (0x12<<8)+0x34 = 0x1234.
        short l, h;
        if (m_endian) {
            l = GetByte(pos);
            h = GetByte(pos+1);
        } 
        else {
            h = GetByte(pos);
            l = GetByte(pos+1);
        }
        short result =0;
        result += l&0xFF;
        result = (short) (result << 8);
        result += h&0xFF;
        return result;
    }

    public void AddInt(int i)
    {
        short l = (short) i;
        short h = (short) ( i>> 16);
        if (m_endian) {
            AddShort(h);
            AddShort(l);
        } 
        else {
            AddShort(l);
            AddShort(h);
        }
    }

    @SuppressWarnings("unused")
	public int GetInt(int pos)
    {
        short l, h;
        if (m_endian) {
            l = GetShort(pos);
            h = GetShort(pos+2);
        } 
        else {
        	h = GetShort(pos);
        	l = GetShort(pos+2);
        }
        // Uses the same swap as GetShort: with m_endian false, 0x12345678 is written as 0x5678
        // then 0x1234, and reads back as 0x5678 + (0x1234<<16).
        return (h & 0xffff) + ((l & 0xffff) << 16);
    }

    public void AddString(String s) {
        // getBytes uses the platform default charset, and no terminator or length is written, so a
        // reader must know where the string ends.
        AddArray(s.getBytes());
    }

    public void AddNullTerminatedString(String s)
    {
        byte[] bytes = s.getBytes();
        byte[] tmp = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, tmp, 0, bytes.length);
        tmp[tmp.length-1] = 0;
        AddArray(tmp);
    }

    
    public String GetString(int pos)
    {
    	// pos must not exceed GetSize() or the array size is negative; reading stops at the first
    	// zero byte or at m_pos, and only those i bytes are decoded.
    	byte[] t = new byte[m_pos - pos];
        int i = 0;

        while (pos < m_pos && GetByte(pos) != 0) {
            t[i++] = GetByte(pos++);
        }
        return new String(t, 0, i);
    }
    
    public String GetStringOld(int pos)
    {
        byte[] t = new byte[m_pos + 1];
        int i = 0;

        while (pos < m_pos && GetByte(pos) != 0) {
            t[i++] = GetByte(pos++);
        }
        t[i] = 0;
        return (new String(t)).substring(0,i);
    }

    public void AddPackable(Packable pack)
    {
        for(int i = 0; i < pack.GetSize(); i++)
        {
            AddByte(pack.GetByte(i));
        }
    }
    public Packable GetPackable(int i)
    {
        Packable temp = new Packable();
        
        for(; i < m_pos; i++)
        {
            temp.AddByte(GetByte(i));
        }
        
        return temp;
    }
    
    public void AddArray(byte[] arr) {
    	AddArray(arr, arr.length);
	}
    
    public void AddArray(byte[] arr, int nLength)
    {
        int i;
        for (i = 0; i < nLength; i++)
        {
            AddByte(arr[i]);
        }
    }
    
    public byte[] GetArray()
    {
        byte[] array = new byte[m_pos];
        for(int i = 0; i < m_pos; i++)
        {
            array[i] = GetByte(i);
        }
        return array;
    }

    public void IncBuff(int nNewSize)
    {
        if (m_bufSize == nNewSize)
        {
            return;
        }
        if (m_bufSize >= nNewSize)
        {
            return;
        }

        byte[] p = new byte[nNewSize];

        for(int i = 0; i < m_pos; i++)
        {
            p[i] = m_buf[i];
        }

        m_buf = p;
        m_bufSize = nNewSize;
    }

    public void PrepareForAdd(int size)
    {
        if (m_bufSize < m_pos + size)
        {
            // Grows to twice the required size to leave headroom: with m_pos=128 and one more
            // byte, the buffer grows to 258.
            IncBuff(2 * (m_pos + size));
        }
    }

    public int GetSize()
    {
        return m_pos;
    }                
}
