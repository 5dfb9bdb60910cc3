package prirevex;

@SuppressWarnings("all")
@org.apache.avro.specific.AvroGenerated
public class CNetflowRecord extends org.apache.avro.specific.SpecificRecordBase implements org.apache.avro.specific.SpecificRecord {
  /**
   * Fixes the Java serialization identity used by writeExternal and readExternal. Changing the
   * schema without changing this id lets old and new streams be read against each other.
   */
  private static final long serialVersionUID = -3309202281085063631L;
  /**
   * The schema has no unions, so no field is nullable. A null in device, srcadd, dstadd or user
   * fails when the record is written. None of the fields has a default either, so a Builder field
   * left unset cannot be filled in by build.
   */
  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"CNetflowRecord\",\"namespace\":\"riotagent\",\"fields\":[{\"name\":\"device\",\"type\":\"bytes\"},{\"name\":\"srcadd\",\"type\":\"bytes\"},{\"name\":\"dstadd\",\"type\":\"bytes\"},{\"name\":\"srcport\",\"type\":\"int\"},{\"name\":\"dstport\",\"type\":\"int\"},{\"name\":\"srcmac\",\"type\":\"long\"},{\"name\":\"dstmac\",\"type\":\"long\"},{\"name\":\"bytes\",\"type\":\"long\"},{\"name\":\"pkts\",\"type\":\"long\"},{\"name\":\"appid\",\"type\":\"int\"},{\"name\":\"firstseen\",\"type\":\"long\"},{\"name\":\"duration\",\"type\":\"long\"},{\"name\":\"response\",\"type\":\"int\"},{\"name\":\"flags\",\"type\":\"int\"},{\"name\":\"user\",\"type\":\"string\"}]}");
  public static org.apache.avro.Schema getClassSchema() { return SCHEMA$; }
  /**
   * The public fields are deprecated in favour of the accessors, but the Avro reader and writer
   * reach them through get and put by index.
   */
  @Deprecated public java.nio.ByteBuffer device;
  @Deprecated public java.nio.ByteBuffer srcadd;
  @Deprecated public java.nio.ByteBuffer dstadd;
  /**
   * Numeric fields are primitives, so a new record holds 0 in each one. The ByteBuffer and
   * CharSequence fields start as null.
   */
  @Deprecated public int srcport;
  @Deprecated public int dstport;
  @Deprecated public long srcmac;
  @Deprecated public long dstmac;
  @Deprecated public long bytes;
  @Deprecated public long pkts;
  @Deprecated public int appid;
  @Deprecated public long firstseen;
  @Deprecated public long duration;
  @Deprecated public int response;
  @Deprecated public int flags;
  @Deprecated public java.lang.CharSequence user;

  /**
   * Default constructor.
   */
  public CNetflowRecord() {}

  /**
   * All-args constructor.
   */
  public CNetflowRecord(java.nio.ByteBuffer device, java.nio.ByteBuffer srcadd, java.nio.ByteBuffer dstadd, java.lang.Integer srcport, java.lang.Integer dstport, java.lang.Long srcmac, java.lang.Long dstmac, java.lang.Long bytes, java.lang.Long pkts, java.lang.Integer appid, java.lang.Long firstseen, java.lang.Long duration, java.lang.Integer response, java.lang.Integer flags, java.lang.CharSequence user) {
    this.device = device;
    this.srcadd = srcadd;
    this.dstadd = dstadd;
    this.srcport = srcport;
    this.dstport = dstport;
    this.srcmac = srcmac;
    this.dstmac = dstmac;
    this.bytes = bytes;
    this.pkts = pkts;
    this.appid = appid;
    this.firstseen = firstseen;
    this.duration = duration;
    this.response = response;
    this.flags = flags;
    this.user = user;
  }

  /**
   * This has the same assignments as the all-args constructor, so one instance can be refilled for
   * each flow instead of allocating a new record. It carries the same null-unboxing rule for the
   * boxed arguments.
   */
  public void setRecord(java.nio.ByteBuffer device, java.nio.ByteBuffer srcadd, java.nio.ByteBuffer dstadd, java.lang.Integer srcport, java.lang.Integer dstport, java.lang.Long srcmac, java.lang.Long dstmac, java.lang.Long bytes, java.lang.Long pkts, java.lang.Integer appid, java.lang.Long firstseen, java.lang.Long duration, java.lang.Integer response, java.lang.Integer flags, java.lang.CharSequence user) {
    // The buffers and the char sequence are stored by reference, not copied. Later changes to the
    // caller's buffer, or to its position, show up when the record is written.
    this.device = device;
    this.srcadd = srcadd;
    this.dstadd = dstadd;
    this.srcport = srcport;
    this.dstport = dstport;
    this.srcmac = srcmac;
    this.dstmac = dstmac;
    this.bytes = bytes;
    this.pkts = pkts;
    this.appid = appid;
    this.firstseen = firstseen;
    this.duration = duration;
    this.response = response;
    this.flags = flags;
    this.user = user;
  }

  public org.apache.avro.Schema getSchema() { return SCHEMA$; }
  // Used by DatumWriter.  Applications should not call. 
  public java.lang.Object get(int field$) {
    switch (field$) {
    case 0: return device;
    case 1: return srcadd;
    case 2: return dstadd;
    case 3: return srcport;
    case 4: return dstport;
    case 5: return srcmac;
    case 6: return dstmac;
    case 7: return bytes;
    case 8: return pkts;
    case 9: return appid;
    case 10: return firstseen;
    case 11: return duration;
    case 12: return response;
    case 13: return flags;
    case 14: return user;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }
  // Used by DatumReader.  Applications should not call. 
  @SuppressWarnings(value="unchecked")
  public void put(int field$, java.lang.Object value$) {
    switch (field$) {
    case 0: device = (java.nio.ByteBuffer)value$; break;
    case 1: srcadd = (java.nio.ByteBuffer)value$; break;
    case 2: dstadd = (java.nio.ByteBuffer)value$; break;
    // The Avro reader supplies a String or Utf8 for user depending on its settings, so user is
    // typed as CharSequence, not String.
    case 3: srcport = (java.lang.Integer)value$; break;
    case 4: dstport = (java.lang.Integer)value$; break;
    case 5: srcmac = (java.lang.Long)value$; break;
    case 6: dstmac = (java.lang.Long)value$; break;
    case 7: bytes = (java.lang.Long)value$; break;
    case 8: pkts = (java.lang.Long)value$; break;
    case 9: appid = (java.lang.Integer)value$; break;
    case 10: firstseen = (java.lang.Long)value$; break;
    case 11: duration = (java.lang.Long)value$; break;
    case 12: response = (java.lang.Integer)value$; break;
    case 13: flags = (java.lang.Integer)value$; break;
    case 14: user = (java.lang.CharSequence)value$; break;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  /**
   * Gets the value of the 'device' field.
   */
  public java.nio.ByteBuffer getDevice() {
    return device;
  }

  /**
   * Sets the value of the 'device' field.
   * @param value the value to set.
   */
  public void setDevice(java.nio.ByteBuffer value) {
    this.device = value;
  }

  /**
   * Gets the value of the 'srcadd' field.
   */
  public java.nio.ByteBuffer getSrcadd() {
    return srcadd;
  }

  /**
   * Sets the value of the 'srcadd' field.
   * @param value the value to set.
   */
  public void setSrcadd(java.nio.ByteBuffer value) {
    this.srcadd = value;
  }

  /**
   * Gets the value of the 'dstadd' field.
   */
  public java.nio.ByteBuffer getDstadd() {
    return dstadd;
  }

  /**
   * Sets the value of the 'dstadd' field.
   * @param value the value to set.
   */
  public void setDstadd(java.nio.ByteBuffer value) {
    this.dstadd = value;
  }

  /**
   * Gets the value of the 'srcport' field.
   */
  public java.lang.Integer getSrcport() {
    return srcport;
  }

  /**
   * Sets the value of the 'srcport' field.
   * @param value the value to set.
   */
  public void setSrcport(java.lang.Integer value) {
    this.srcport = value;
  }

  /**
   * Gets the value of the 'dstport' field.
   */
  public java.lang.Integer getDstport() {
    return dstport;
  }

  /**
   * Sets the value of the 'dstport' field.
   * @param value the value to set.
   */
  public void setDstport(java.lang.Integer value) {
    this.dstport = value;
  }

  /**
   * Gets the value of the 'srcmac' field.
   */
  public java.lang.Long getSrcmac() {
    return srcmac;
  }

  /**
   * Sets the value of the 'srcmac' field.
   * @param value the value to set.
   */
  public void setSrcmac(java.lang.Long value) {
    this.srcmac = value;
  }

  /**
   * Gets the value of the 'dstmac' field.
   */
  public java.lang.Long getDstmac() {
    return dstmac;
  }

  /**
   * Sets the value of the 'dstmac' field.
   * @param value the value to set.
   */
  public void setDstmac(java.lang.Long value) {
    this.dstmac = value;
  }

  /**
   * Gets the value of the 'bytes' field.
   */
  public java.lang.Long getBytes() {
    return bytes;
  }

  /**
   * Sets the value of the 'bytes' field.
   * @param value the value to set.
   */
  public void setBytes(java.lang.Long value) {
    this.bytes = value;
  }

  /**
   * Gets the value of the 'pkts' field.
   */
  public java.lang.Long getPkts() {
    return pkts;
  }

  /**
   * Sets the value of the 'pkts' field.
   * @param value the value to set.
   */
  public void setPkts(java.lang.Long value) {
    this.pkts = value;
  }

  /**
   * Gets the value of the 'appid' field.
   */
  public java.lang.Integer getAppid() {
    return appid;
  }

  /**
   * Sets the value of the 'appid' field.
   * @param value the value to set.
   */
  public void setAppid(java.lang.Integer value) {
    this.appid = value;
  }

  /**
   * Gets the value of the 'firstseen' field.
   */
  public java.lang.Long getFirstseen() {
    return firstseen;
  }

  /**
   * Sets the value of the 'firstseen' field.
   * @param value the value to set.
   */
  public void setFirstseen(java.lang.Long value) {
    this.firstseen = value;
  }

  /**
   * Gets the value of the 'duration' field.
   */
  public java.lang.Long getDuration() {
    return duration;
  }

  /**
   * Sets the value of the 'duration' field.
   * @param value the value to set.
   */
  public void setDuration(java.lang.Long value) {
    this.duration = value;
  }

  /**
   * Gets the value of the 'response' field.
   */
  public java.lang.Integer getResponse() {
    return response;
  }

  /**
   * Sets the value of the 'response' field.
   * @param value the value to set.
   */
  public void setResponse(java.lang.Integer value) {
    this.response = value;
  }

  /**
   * Gets the value of the 'flags' field.
   */
  public java.lang.Integer getFlags() {
    return flags;
  }

  /**
   * Sets the value of the 'flags' field.
   * @param value the value to set.
   */
  public void setFlags(java.lang.Integer value) {
    this.flags = value;
  }

  /**
   * Gets the value of the 'user' field.
   */
  public java.lang.CharSequence getUser() {
    return user;
  }

  /**
   * Sets the value of the 'user' field.
   * @param value the value to set.
   */
  public void setUser(java.lang.CharSequence value) {
    this.user = value;
  }

  /** Creates a new CNetflowRecord RecordBuilder */
  public static prirevex.CNetflowRecord.Builder newBuilder() {
    return new prirevex.CNetflowRecord.Builder();
  }
  
  /** Creates a new CNetflowRecord RecordBuilder by copying an existing Builder */
  public static prirevex.CNetflowRecord.Builder newBuilder(prirevex.CNetflowRecord.Builder other) {
    return new prirevex.CNetflowRecord.Builder(other);
  }
  
  /** Creates a new CNetflowRecord RecordBuilder by copying an existing CNetflowRecord instance */
  public static prirevex.CNetflowRecord.Builder newBuilder(prirevex.CNetflowRecord other) {
    return new prirevex.CNetflowRecord.Builder(other);
  }
  
  /**
   * RecordBuilder for CNetflowRecord instances.
   */
  public static class Builder extends org.apache.avro.specific.SpecificRecordBuilderBase<CNetflowRecord>
    implements org.apache.avro.data.RecordBuilder<CNetflowRecord> {

    private java.nio.ByteBuffer device;
    private java.nio.ByteBuffer srcadd;
    private java.nio.ByteBuffer dstadd;
    /**
     * These are primitives, so a clear only resets the set flag. The old number stays in the field
     * but is ignored by build.
     */
    private int srcport;
    private int dstport;
    private long srcmac;
    private long dstmac;
    private long bytes;
    private long pkts;
    private int appid;
    private long firstseen;
    private long duration;
    private int response;
    private int flags;
    private java.lang.CharSequence user;

    /** Creates a new Builder */
    private Builder() {
      super(prirevex.CNetflowRecord.SCHEMA$);
    }
    
    /** Creates a Builder by copying an existing Builder */
    private Builder(prirevex.CNetflowRecord.Builder other) {
      super(other);
      if (isValidValue(fields()[0], other.device)) {
        this.device = (java.nio.ByteBuffer) data().deepCopy(fields()[0].schema(), other.device);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.srcadd)) {
        this.srcadd = (java.nio.ByteBuffer) data().deepCopy(fields()[1].schema(), other.srcadd);
        fieldSetFlags()[1] = true;
      }
      if (isValidValue(fields()[2], other.dstadd)) {
        this.dstadd = (java.nio.ByteBuffer) data().deepCopy(fields()[2].schema(), other.dstadd);
        fieldSetFlags()[2] = true;
      }
      if (isValidValue(fields()[3], other.srcport)) {
        this.srcport = (java.lang.Integer) data().deepCopy(fields()[3].schema(), other.srcport);
        fieldSetFlags()[3] = true;
      }
      if (isValidValue(fields()[4], other.dstport)) {
        this.dstport = (java.lang.Integer) data().deepCopy(fields()[4].schema(), other.dstport);
        fieldSetFlags()[4] = true;
      }
      if (isValidValue(fields()[5], other.srcmac)) {
        this.srcmac = (java.lang.Long) data().deepCopy(fields()[5].schema(), other.srcmac);
        fieldSetFlags()[5] = true;
      }
      if (isValidValue(fields()[6], other.dstmac)) {
        this.dstmac = (java.lang.Long) data().deepCopy(fields()[6].schema(), other.dstmac);
        fieldSetFlags()[6] = true;
      }
      if (isValidValue(fields()[7], other.bytes)) {
        this.bytes = (java.lang.Long) data().deepCopy(fields()[7].schema(), other.bytes);
        fieldSetFlags()[7] = true;
      }
      if (isValidValue(fields()[8], other.pkts)) {
        this.pkts = (java.lang.Long) data().deepCopy(fields()[8].schema(), other.pkts);
        fieldSetFlags()[8] = true;
      }
      if (isValidValue(fields()[9], other.appid)) {
        this.appid = (java.lang.Integer) data().deepCopy(fields()[9].schema(), other.appid);
        fieldSetFlags()[9] = true;
      }
      if (isValidValue(fields()[10], other.firstseen)) {
        this.firstseen = (java.lang.Long) data().deepCopy(fields()[10].schema(), other.firstseen);
        fieldSetFlags()[10] = true;
      }
      if (isValidValue(fields()[11], other.duration)) {
        this.duration = (java.lang.Long) data().deepCopy(fields()[11].schema(), other.duration);
        fieldSetFlags()[11] = true;
      }
      if (isValidValue(fields()[12], other.response)) {
        this.response = (java.lang.Integer) data().deepCopy(fields()[12].schema(), other.response);
        fieldSetFlags()[12] = true;
      }
      if (isValidValue(fields()[13], other.flags)) {
        this.flags = (java.lang.Integer) data().deepCopy(fields()[13].schema(), other.flags);
        fieldSetFlags()[13] = true;
      }
      if (isValidValue(fields()[14], other.user)) {
        this.user = (java.lang.CharSequence) data().deepCopy(fields()[14].schema(), other.user);
        fieldSetFlags()[14] = true;
      }
    }
    
    /** Creates a Builder by copying an existing CNetflowRecord instance */
    private Builder(prirevex.CNetflowRecord other) {
            // The schema has no unions, so isValidValue rejects a null buffer or user. Such a
            // field stays unset here and later fails in build.
            super(prirevex.CNetflowRecord.SCHEMA$);
      if (isValidValue(fields()[0], other.device)) {
        this.device = (java.nio.ByteBuffer) data().deepCopy(fields()[0].schema(), other.device);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.srcadd)) {
        this.srcadd = (java.nio.ByteBuffer) data().deepCopy(fields()[1].schema(), other.srcadd);
        fieldSetFlags()[1] = true;
      }
      if (isValidValue(fields()[2], other.dstadd)) {
        this.dstadd = (java.nio.ByteBuffer) data().deepCopy(fields()[2].schema(), other.dstadd);
        fieldSetFlags()[2] = true;
      }
      if (isValidValue(fields()[3], other.srcport)) {
        this.srcport = (java.lang.Integer) data().deepCopy(fields()[3].schema(), other.srcport);
        fieldSetFlags()[3] = true;
      }
      if (isValidValue(fields()[4], other.dstport)) {
        this.dstport = (java.lang.Integer) data().deepCopy(fields()[4].schema(), other.dstport);
        fieldSetFlags()[4] = true;
      }
      if (isValidValue(fields()[5], other.srcmac)) {
        this.srcmac = (java.lang.Long) data().deepCopy(fields()[5].schema(), other.srcmac);
        fieldSetFlags()[5] = true;
      }
      if (isValidValue(fields()[6], other.dstmac)) {
        this.dstmac = (java.lang.Long) data().deepCopy(fields()[6].schema(), other.dstmac);
        fieldSetFlags()[6] = true;
      }
      if (isValidValue(fields()[7], other.bytes)) {
        this.bytes = (java.lang.Long) data().deepCopy(fields()[7].schema(), other.bytes);
        fieldSetFlags()[7] = true;
      }
      if (isValidValue(fields()[8], other.pkts)) {
        this.pkts = (java.lang.Long) data().deepCopy(fields()[8].schema(), other.pkts);
        fieldSetFlags()[8] = true;
      }
      if (isValidValue(fields()[9], other.appid)) {
        this.appid = (java.lang.Integer) data().deepCopy(fields()[9].schema(), other.appid);
        fieldSetFlags()[9] = true;
      }
      if (isValidValue(fields()[10], other.firstseen)) {
        this.firstseen = (java.lang.Long) data().deepCopy(fields()[10].schema(), other.firstseen);
        fieldSetFlags()[10] = true;
      }
      if (isValidValue(fields()[11], other.duration)) {
        this.duration = (java.lang.Long) data().deepCopy(fields()[11].schema(), other.duration);
        fieldSetFlags()[11] = true;
      }
      if (isValidValue(fields()[12], other.response)) {
        this.response = (java.lang.Integer) data().deepCopy(fields()[12].schema(), other.response);
        fieldSetFlags()[12] = true;
      }
      if (isValidValue(fields()[13], other.flags)) {
        this.flags = (java.lang.Integer) data().deepCopy(fields()[13].schema(), other.flags);
        fieldSetFlags()[13] = true;
      }
      if (isValidValue(fields()[14], other.user)) {
        this.user = (java.lang.CharSequence) data().deepCopy(fields()[14].schema(), other.user);
        fieldSetFlags()[14] = true;
      }
    }

    /** Gets the value of the 'device' field */
    public java.nio.ByteBuffer getDevice() {
      return device;
    }
    
    /** Sets the value of the 'device' field */
    public prirevex.CNetflowRecord.Builder setDevice(java.nio.ByteBuffer value) {
      validate(fields()[0], value);
      this.device = value;
      fieldSetFlags()[0] = true;
      return this; 
    }
    
    /** Checks whether the 'device' field has been set */
    public boolean hasDevice() {
      return fieldSetFlags()[0];
    }
    
    /** Clears the value of the 'device' field */
    public prirevex.CNetflowRecord.Builder clearDevice() {
      device = null;
      fieldSetFlags()[0] = false;
      return this;
    }

    /** Gets the value of the 'srcadd' field */
    public java.nio.ByteBuffer getSrcadd() {
      return srcadd;
    }
    
    /** Sets the value of the 'srcadd' field */
    public prirevex.CNetflowRecord.Builder setSrcadd(java.nio.ByteBuffer value) {
      validate(fields()[1], value);
      this.srcadd = value;
      fieldSetFlags()[1] = true;
      return this; 
    }
    
    /** Checks whether the 'srcadd' field has been set */
    public boolean hasSrcadd() {
      return fieldSetFlags()[1];
    }
    
    /** Clears the value of the 'srcadd' field */
    public prirevex.CNetflowRecord.Builder clearSrcadd() {
      srcadd = null;
      fieldSetFlags()[1] = false;
      return this;
    }

    /** Gets the value of the 'dstadd' field */
    public java.nio.ByteBuffer getDstadd() {
      return dstadd;
    }
    
    /** Sets the value of the 'dstadd' field */
    public prirevex.CNetflowRecord.Builder setDstadd(java.nio.ByteBuffer value) {
      validate(fields()[2], value);
      this.dstadd = value;
      fieldSetFlags()[2] = true;
      return this; 
    }
    
    /** Checks whether the 'dstadd' field has been set */
    public boolean hasDstadd() {
      return fieldSetFlags()[2];
    }
    
    /** Clears the value of the 'dstadd' field */
    public prirevex.CNetflowRecord.Builder clearDstadd() {
      dstadd = null;
      fieldSetFlags()[2] = false;
      return this;
    }

    /** Gets the value of the 'srcport' field */
    public java.lang.Integer getSrcport() {
      return srcport;
    }
    
    /** Sets the value of the 'srcport' field */
    public prirevex.CNetflowRecord.Builder setSrcport(int value) {
      validate(fields()[3], value);
      this.srcport = value;
      fieldSetFlags()[3] = true;
      return this; 
    }
    
    /** Checks whether the 'srcport' field has been set */
    public boolean hasSrcport() {
      return fieldSetFlags()[3];
    }
    
    /** Clears the value of the 'srcport' field */
    public prirevex.CNetflowRecord.Builder clearSrcport() {
      fieldSetFlags()[3] = false;
      return this;
    }

    /** Gets the value of the 'dstport' field */
    public java.lang.Integer getDstport() {
      return dstport;
    }
    
    /** Sets the value of the 'dstport' field */
    public prirevex.CNetflowRecord.Builder setDstport(int value) {
      validate(fields()[4], value);
      this.dstport = value;
      fieldSetFlags()[4] = true;
      return this; 
    }
    
    /** Checks whether the 'dstport' field has been set */
    public boolean hasDstport() {
      return fieldSetFlags()[4];
    }
    
    /** Clears the value of the 'dstport' field */
    public prirevex.CNetflowRecord.Builder clearDstport() {
      fieldSetFlags()[4] = false;
      return this;
    }

    /** Gets the value of the 'srcmac' field */
    public java.lang.Long getSrcmac() {
      return srcmac;
    }
    
    /** Sets the value of the 'srcmac' field */
    public prirevex.CNetflowRecord.Builder setSrcmac(long value) {
      validate(fields()[5], value);
      this.srcmac = value;
      fieldSetFlags()[5] = true;
      return this; 
    }
    
    /** Checks whether the 'srcmac' field has been set */
    public boolean hasSrcmac() {
      return fieldSetFlags()[5];
    }
    
    /** Clears the value of the 'srcmac' field */
    public prirevex.CNetflowRecord.Builder clearSrcmac() {
      fieldSetFlags()[5] = false;
      return this;
    }

    /** Gets the value of the 'dstmac' field */
    public java.lang.Long getDstmac() {
      return dstmac;
    }
    
    /** Sets the value of the 'dstmac' field */
    public prirevex.CNetflowRecord.Builder setDstmac(long value) {
      validate(fields()[6], value);
      this.dstmac = value;
      fieldSetFlags()[6] = true;
      return this; 
    }
    
    /** Checks whether the 'dstmac' field has been set */
    public boolean hasDstmac() {
      return fieldSetFlags()[6];
    }
    
    /** Clears the value of the 'dstmac' field */
    public prirevex.CNetflowRecord.Builder clearDstmac() {
      fieldSetFlags()[6] = false;
      return this;
    }

    /** Gets the value of the 'bytes' field */
    public java.lang.Long getBytes() {
      return bytes;
    }
    
    /** Sets the value of the 'bytes' field */
    public prirevex.CNetflowRecord.Builder setBytes(long value) {
      validate(fields()[7], value);
      this.bytes = value;
      fieldSetFlags()[7] = true;
      return this; 
    }
    
    /** Checks whether the 'bytes' field has been set */
    public boolean hasBytes() {
      return fieldSetFlags()[7];
    }
    
    /** Clears the value of the 'bytes' field */
    public prirevex.CNetflowRecord.Builder clearBytes() {
      fieldSetFlags()[7] = false;
      return this;
    }

    /** Gets the value of the 'pkts' field */
    public java.lang.Long getPkts() {
      return pkts;
    }
    
    /** Sets the value of the 'pkts' field */
    public prirevex.CNetflowRecord.Builder setPkts(long value) {
      validate(fields()[8], value);
      this.pkts = value;
      fieldSetFlags()[8] = true;
      return this; 
    }
    
    /** Checks whether the 'pkts' field has been set */
    public boolean hasPkts() {
      return fieldSetFlags()[8];
    }
    
    /** Clears the value of the 'pkts' field */
    public prirevex.CNetflowRecord.Builder clearPkts() {
      fieldSetFlags()[8] = false;
      return this;
    }

    /** Gets the value of the 'appid' field */
    public java.lang.Integer getAppid() {
      return appid;
    }
    
    /** Sets the value of the 'appid' field */
    public prirevex.CNetflowRecord.Builder setAppid(int value) {
      validate(fields()[9], value);
      this.appid = value;
      fieldSetFlags()[9] = true;
      return this; 
    }
    
    /** Checks whether the 'appid' field has been set */
    public boolean hasAppid() {
      return fieldSetFlags()[9];
    }
    
    /** Clears the value of the 'appid' field */
    public prirevex.CNetflowRecord.Builder clearAppid() {
      fieldSetFlags()[9] = false;
      return this;
    }

    /** Gets the value of the 'firstseen' field */
    public java.lang.Long getFirstseen() {
      return firstseen;
    }
    
    /** Sets the value of the 'firstseen' field */
    public prirevex.CNetflowRecord.Builder setFirstseen(long value) {
      validate(fields()[10], value);
      this.firstseen = value;
      fieldSetFlags()[10] = true;
      return this; 
    }
    
    /** Checks whether the 'firstseen' field has been set */
    public boolean hasFirstseen() {
      return fieldSetFlags()[10];
    }
    
    /** Clears the value of the 'firstseen' field */
    public prirevex.CNetflowRecord.Builder clearFirstseen() {
      fieldSetFlags()[10] = false;
      return this;
    }

    /** Gets the value of the 'duration' field */
    public java.lang.Long getDuration() {
      return duration;
    }
    
    /** Sets the value of the 'duration' field */
    public prirevex.CNetflowRecord.Builder setDuration(long value) {
      validate(fields()[11], value);
      this.duration = value;
      fieldSetFlags()[11] = true;
      return this; 
    }
    
    /** Checks whether the 'duration' field has been set */
    public boolean hasDuration() {
      return fieldSetFlags()[11];
    }
    
    /** Clears the value of the 'duration' field */
    public prirevex.CNetflowRecord.Builder clearDuration() {
      fieldSetFlags()[11] = false;
      return this;
    }

    /** Gets the value of the 'response' field */
    public java.lang.Integer getResponse() {
      return response;
    }
    
    /** Sets the value of the 'response' field */
    public prirevex.CNetflowRecord.Builder setResponse(int value) {
      validate(fields()[12], value);
      this.response = value;
      fieldSetFlags()[12] = true;
      return this; 
    }
    
    /** Checks whether the 'response' field has been set */
    public boolean hasResponse() {
      return fieldSetFlags()[12];
    }
    
    /** Clears the value of the 'response' field */
    public prirevex.CNetflowRecord.Builder clearResponse() {
      fieldSetFlags()[12] = false;
      return this;
    }

    /** Gets the value of the 'flags' field */
    public java.lang.Integer getFlags() {
      return flags;
    }
    
    /** Sets the value of the 'flags' field */
    public prirevex.CNetflowRecord.Builder setFlags(int value) {
      validate(fields()[13], value);
      this.flags = value;
      fieldSetFlags()[13] = true;
      return this; 
    }
    
    /** Checks whether the 'flags' field has been set */
    public boolean hasFlags() {
      return fieldSetFlags()[13];
    }
    
    /** Clears the value of the 'flags' field */
    public prirevex.CNetflowRecord.Builder clearFlags() {
      fieldSetFlags()[13] = false;
      return this;
    }

    /** Gets the value of the 'user' field */
    public java.lang.CharSequence getUser() {
      return user;
    }
    
    /** Sets the value of the 'user' field */
    public prirevex.CNetflowRecord.Builder setUser(java.lang.CharSequence value) {
      validate(fields()[14], value);
      this.user = value;
      fieldSetFlags()[14] = true;
      return this; 
    }
    
    /** Checks whether the 'user' field has been set */
    public boolean hasUser() {
      return fieldSetFlags()[14];
    }
    
    /** Clears the value of the 'user' field */
    public prirevex.CNetflowRecord.Builder clearUser() {
      user = null;
      fieldSetFlags()[14] = false;
      return this;
    }

    /**
     * Every field that was never set asks defaultValue for a schema default. This schema declares
     * none, so any unset field makes build fail. The failure is rethrown below as
     * AvroRuntimeException.
     */
    @Override
    public CNetflowRecord build() {
      try {
        CNetflowRecord record = new CNetflowRecord();
        // The buffers are passed on by reference. The built record and this Builder share the same
        // ByteBuffer.
        record.device = fieldSetFlags()[0] ? this.device : (java.nio.ByteBuffer) defaultValue(fields()[0]);
        record.srcadd = fieldSetFlags()[1] ? this.srcadd : (java.nio.ByteBuffer) defaultValue(fields()[1]);
        record.dstadd = fieldSetFlags()[2] ? this.dstadd : (java.nio.ByteBuffer) defaultValue(fields()[2]);
        record.srcport = fieldSetFlags()[3] ? this.srcport : (java.lang.Integer) defaultValue(fields()[3]);
        record.dstport = fieldSetFlags()[4] ? this.dstport : (java.lang.Integer) defaultValue(fields()[4]);
        record.srcmac = fieldSetFlags()[5] ? this.srcmac : (java.lang.Long) defaultValue(fields()[5]);
        record.dstmac = fieldSetFlags()[6] ? this.dstmac : (java.lang.Long) defaultValue(fields()[6]);
        record.bytes = fieldSetFlags()[7] ? this.bytes : (java.lang.Long) defaultValue(fields()[7]);
        record.pkts = fieldSetFlags()[8] ? this.pkts : (java.lang.Long) defaultValue(fields()[8]);
        record.appid = fieldSetFlags()[9] ? this.appid : (java.lang.Integer) defaultValue(fields()[9]);
        record.firstseen = fieldSetFlags()[10] ? this.firstseen : (java.lang.Long) defaultValue(fields()[10]);
        record.duration = fieldSetFlags()[11] ? this.duration : (java.lang.Long) defaultValue(fields()[11]);
        record.response = fieldSetFlags()[12] ? this.response : (java.lang.Integer) defaultValue(fields()[12]);
        record.flags = fieldSetFlags()[13] ? this.flags : (java.lang.Integer) defaultValue(fields()[13]);
        record.user = fieldSetFlags()[14] ? this.user : (java.lang.CharSequence) defaultValue(fields()[14]);
        return record;
      } catch (Exception e) {
        throw new org.apache.avro.AvroRuntimeException(e);
      }
    }
  }

  /**
   * One writer shared by all instances. The Avro DatumWriter is not documented as thread-safe, so
   * concurrent writeExternal calls share its state.
   */
  private static final org.apache.avro.io.DatumWriter
    WRITER$ = new org.apache.avro.specific.SpecificDatumWriter(SCHEMA$);  

  /**
   * Writes the record in Avro binary form, not in Java's default field-by-field form. readExternal
   * must read with the same schema.
   */
  @Override public void writeExternal(java.io.ObjectOutput out)
    throws java.io.IOException {
    WRITER$.write(this, org.apache.avro.specific.SpecificData.getEncoder(out));
  }

  private static final org.apache.avro.io.DatumReader
    READER$ = new org.apache.avro.specific.SpecificDatumReader(SCHEMA$);  

  /**
   * Reads fields into this instance in schema order, replacing the current values.
   */
  @Override public void readExternal(java.io.ObjectInput in)
    throws java.io.IOException {
    READER$.read(this, org.apache.avro.specific.SpecificData.getDecoder(in));
  }

}
