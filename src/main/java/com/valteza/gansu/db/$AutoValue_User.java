/*
 * Holds one user record as an immutable value with thirteen fields, fixed in the constructor and
 * exposed only through accessors. The five String fields must be non-null, and equals and hashCode
 * both use every field, so the two stay consistent. AutoValue_User extends this class to add
 * Parcelable support, while User declares the abstract accessors overridden here.
 */
package com.valteza.gansu.db;

/**
 * User实体
 */
@SuppressWarnings("all")
abstract class $AutoValue_User extends User {

  private final long id;

  private final long userId;

  private final String sessionId;

  private final String userName;

  private final String passWord;

  private final boolean activate;

  private final String picUrl;

  private final String name;

  private final int studiedCourse;

  private final int studyingCourse;

  private final int totalCourses;

  private final long create_date;

  private final long update_date;

  /**
   * Checks each String argument and fails at once with a NullPointerException that names the
   * field, such as "Null userName". Primitive arguments are stored unchecked, so the accessors and
   * the String comparisons in equals never meet a null on this side.
   */
  $AutoValue_User(
      long id,
      long userId,
      String sessionId,
      String userName,
      String passWord,
      boolean activate,
      String picUrl,
      String name,
      int studiedCourse,
      int studyingCourse,
      int totalCourses,
      long create_date,
      long update_date) {
    this.id = id;
    this.userId = userId;
    if (sessionId == null) {
      throw new NullPointerException("Null sessionId");
    }
    this.sessionId = sessionId;
    if (userName == null) {
      throw new NullPointerException("Null userName");
    }
    this.userName = userName;
    if (passWord == null) {
      throw new NullPointerException("Null passWord");
    }
    this.passWord = passWord;
    this.activate = activate;
    if (picUrl == null) {
      throw new NullPointerException("Null picUrl");
    }
    this.picUrl = picUrl;
    if (name == null) {
      throw new NullPointerException("Null name");
    }
    this.name = name;
    this.studiedCourse = studiedCourse;
    this.studyingCourse = studyingCourse;
    this.totalCourses = totalCourses;
    this.create_date = create_date;
    this.update_date = update_date;
  }

  @Override
  public long id() {
    return id;
  }

  @Override
  public long userId() {
    return userId;
  }

  @Override
  public String sessionId() {
    return sessionId;
  }

  @Override
  public String userName() {
    return userName;
  }

  @Override
  public String passWord() {
    return passWord;
  }

  @Override
  public boolean activate() {
    return activate;
  }

  @Override
  public String picUrl() {
    return picUrl;
  }

  @Override
  public String name() {
    return name;
  }

  @Override
  public int studiedCourse() {
    return studiedCourse;
  }

  @Override
  public int studyingCourse() {
    return studyingCourse;
  }

  @Override
  public int totalCourses() {
    return totalCourses;
  }

  @Override
  public long create_date() {
    return create_date;
  }

  @Override
  public long update_date() {
    return update_date;
  }

  /**
   * Prints every field in declaration order, in the form User{id=1, userId=..., ...}.
   */
  @Override
  public String toString() {
    return "User{"
        + "id=" + id
        + ", "
        + "userId=" + userId
        + ", "
        + "sessionId=" + sessionId
        + ", "
        + "userName=" + userName
        + ", "
        + "passWord=" + passWord
        + ", "
        + "activate=" + activate
        + ", "
        + "picUrl=" + picUrl
        + ", "
        + "name=" + name
        + ", "
        + "studiedCourse=" + studiedCourse
        + ", "
        + "studyingCourse=" + studyingCourse
        + ", "
        + "totalCourses=" + totalCourses
        + ", "
        + "create_date=" + create_date
        + ", "
        + "update_date=" + update_date
        + "}";
  }

  /**
   * Accepts any User, not only this class, and reads the other side through its accessors. Two
   * users are equal only when all thirteen fields match, with Strings compared by content.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof User) {
      User that = (User) o;
      return (this.id == that.id())
           && (this.userId == that.userId())
           && (this.sessionId.equals(that.sessionId()))
           && (this.userName.equals(that.userName()))
           && (this.passWord.equals(that.passWord()))
           && (this.activate == that.activate())
           && (this.picUrl.equals(that.picUrl()))
           && (this.name.equals(that.name()))
           && (this.studiedCourse == that.studiedCourse())
           && (this.studyingCourse == that.studyingCourse())
           && (this.totalCourses == that.totalCourses())
           && (this.create_date == that.create_date())
           && (this.update_date == that.update_date());
    }
    return false;
  }

  /**
   * Each step multiplies the running value by 1000003 and then XORs in one field. Long fields are
   * folded by XORing their high and low 32 bits, and the boolean maps to 1231 or 1237 as
   * Boolean.hashCode does.
   */
  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    // For example, id = 1 folds to 1, and 1000003 XOR 1 gives 1000002.
    h ^= (id >>> 32) ^ id;
    h *= 1000003;
    h ^= (userId >>> 32) ^ userId;
    h *= 1000003;
    h ^= sessionId.hashCode();
    h *= 1000003;
    h ^= userName.hashCode();
    h *= 1000003;
    h ^= passWord.hashCode();
    h *= 1000003;
    h ^= activate ? 1231 : 1237;
    h *= 1000003;
    h ^= picUrl.hashCode();
    h *= 1000003;
    h ^= name.hashCode();
    h *= 1000003;
    h ^= studiedCourse;
    h *= 1000003;
    h ^= studyingCourse;
    h *= 1000003;
    h ^= totalCourses;
    h *= 1000003;
    h ^= (create_date >>> 32) ^ create_date;
    h *= 1000003;
    h ^= (update_date >>> 32) ^ update_date;
    return h;
  }

}
