/*
 * Splits an object-storage URL into host, namespace, bucket and object and rebuilds it in either
 * the "/n/…/b/…/o/…" path form or the swift form, whose host starts with "swift" and whose path is
 * "/v1/ns/bucket/object". The constructor parses the base URL once into BaseParsedUrl.
 * qualifiedUrl layers a relative qualifier over that base through QualifiedParsedUrl, and
 * dropQualifiedUrl returns to the base alone. All getters, converters and validators read
 * whichever parse _finalParsedUrl currently points to. A path that is neither swift nor starts
 * with "/n/" is typed UNKNOWN and passed through largely as raw text.
 */
package oracle.dbtools.http;

import java.net.MalformedURLException;
import java.net.URL;

import oracle.dbtools.http.CloudStorageUrl.ParsedUrl.UrlType;

public class CloudStorageUrl {
	
	private static final String CS_PREFIX = "https://";
	
	/**
	 * Host prefix that selects swift parsing; the converters also strip it from or prepend it to
	 * the host.
	 */
	private static final String SWIFT    = "swift";
	
	private static final String OCI      = "objectstorage";
	
	/**
	 * Segment that must directly follow the leading slash of a swift path, so "/v1/ns" splits as
	 * ["", "v1", "ns"].
	 */
	private static final String VTAG  	 = "v1";
	
	private static final String VSTAG	 = "/v1/";
	
	private static final String NSTAG    = "/n/";
	
	private static final String BSTAG    = "/b/";
	
	private static final String OSTAG    = "/o/";

	private static final String SLASH    = "/";
	
	private static final String NL	     = "\n";
	
	URL _baseUrl;
	
	String _qualifier;
   	
	ParsedUrl _baseParsedUrl;

	ParsedUrl _qualifiedParsedUrl;

	/**
	 * The parse every public getter and validator reads; it is the base parse or the latest
	 * qualified parse, never a mix of both.
	 */
	ParsedUrl _finalParsedUrl;
	
	/**
	 * Read-only view of one parse; the has*TAG flags record that a tag appeared even when the
	 * segment after it was empty, so getFinalUrl can rebuild a trailing "/b/" or "/o/".
	 */
	public interface ParsedUrl {
		String getHost();
		
		String getNameSpace();
		
		String getBucket();
		
		String getObject();
		
		UrlType getUrlType();
		
		URL getURL();
		
		boolean hasNSTAG();
		
		boolean hasBSTAG();
		
		boolean hasOSTAG();

		public enum UrlType {
			OCI,
			SWIFT,
			UNKNOWN
		}
	}
	
	public CloudStorageUrl(String baseUrl) throws MalformedURLException {
		this(new URL(baseUrl));
	}
	

	public CloudStorageUrl(URL baseUrl) throws MalformedURLException {
		_baseUrl = baseUrl;
		_baseParsedUrl = new BaseParsedUrl(baseUrl);
		_finalParsedUrl = _baseParsedUrl;
	}
	

	/**
	 * Each call parses the qualifier against the base parse, not the previous qualified one, so
	 * qualifiers do not accumulate; _qualifier is assigned before parsing, so a throw leaves it
	 * set while the final view stays unchanged.
	 */
	public void qualifiedUrl(String qualifier) throws MalformedURLException {
		_qualifier = qualifier;
		_qualifiedParsedUrl = new QualifiedParsedUrl(_baseParsedUrl, qualifier);
		_finalParsedUrl = _qualifiedParsedUrl;
	}
	

	/**
	 * The last qualified parse stays in _qualifiedParsedUrl but is no longer consulted.
	 */
	public void dropQualifiedUrl() {
		_qualifier = null;
		_finalParsedUrl  = _baseParsedUrl;
	}
	

	public URL getFinalUrl() throws MalformedURLException {
		if(_finalParsedUrl.getUrlType() == UrlType.UNKNOWN) {
			return _finalParsedUrl.getURL();
		}
		String url = CS_PREFIX + _finalParsedUrl.getHost();
		if(!_finalParsedUrl.getNameSpace().isEmpty()) {
			url += isSwiftUrl() ? VSTAG + _finalParsedUrl.getNameSpace() : NSTAG + _finalParsedUrl.getNameSpace();
			if(!_finalParsedUrl.getBucket().isEmpty()) {
				url += isSwiftUrl() ? SLASH + _finalParsedUrl.getBucket() : BSTAG + _finalParsedUrl.getBucket();
				if(!_finalParsedUrl.getObject().isEmpty()) {
					url += isSwiftUrl() ? SLASH + _finalParsedUrl.getObject() : OSTAG + _finalParsedUrl.getObject();
				} else {
					// A parse of "/n/ns/b/bk/o/" has an empty object but hasOSTAG set, so the
					// trailing "/o/" is kept; swift URLs never get a trailing tag.
					url += isSwiftUrl() ? "" : _finalParsedUrl.hasOSTAG() ? OSTAG : "";
				}
			} else {
				url += isSwiftUrl() ? "" : _finalParsedUrl.hasBSTAG() ? BSTAG : "";
			}
		} else {
			url += isSwiftUrl() ? "" : _finalParsedUrl.hasNSTAG() ? NSTAG : "";
		}
		return new URL(url);
	}
	

	/**
	 * The swift check comes before any rebuild, so OCI and UNKNOWN parses go through getFinalUrl
	 * unchanged.
	 */
	public URL getFinalUrlAsOCI() throws MalformedURLException {
		String url = CS_PREFIX + _finalParsedUrl.getHost();
		if(!isSwiftUrl()) {
			return getFinalUrl();
		}
		// replace removes every occurrence of "swift" in the host, not only the leading one.
		url = url.replace(SWIFT, "");
		if(!_finalParsedUrl.getNameSpace().isEmpty()) {
			url += NSTAG + _finalParsedUrl.getNameSpace();
			if(!_finalParsedUrl.getBucket().isEmpty()) {
				url += BSTAG + _finalParsedUrl.getBucket();
				if(!_finalParsedUrl.getObject().isEmpty()) {
					url += OSTAG + _finalParsedUrl.getObject();
				}
			}
		}
		return new URL(url);
	}
	

	public URL getFinalUrlAsSwift() throws MalformedURLException {
		if(isSwiftUrl()) {
			return getFinalUrl();
		}
		// getHostAsSwift throws when the host is empty, before any path is assembled.
		String url = CS_PREFIX + getHostAsSwift();
		if(!_finalParsedUrl.getNameSpace().isEmpty()) {
			url += VSTAG + _finalParsedUrl.getNameSpace();
			if(!_finalParsedUrl.getBucket().isEmpty()) {
				url += SLASH + _finalParsedUrl.getBucket();
				if(!_finalParsedUrl.getObject().isEmpty()) {
					url += SLASH + _finalParsedUrl.getObject();
				}
			}
		}
		return new URL(url);
	}
	

	public boolean isSwiftUrl() {
		return (_finalParsedUrl.getUrlType() == UrlType.SWIFT);
	}
	

	public boolean isOciUrl() {
		return (_finalParsedUrl.getUrlType() == UrlType.OCI);
	}
	

	public boolean isUnknownUrl() {
		return (_finalParsedUrl.getUrlType() == UrlType.UNKNOWN);
	}
	

	public URL getNamespaceUrl() throws MalformedURLException {
		String url = "";
		if(_finalParsedUrl.getUrlType() == UrlType.UNKNOWN) {
			url = _finalParsedUrl.getURL().toString();
			int bstagOffset = url.indexOf(BSTAG);
			if(bstagOffset != -1){
				url = url.substring(0, bstagOffset);
			}
		} else {
			url = CS_PREFIX + _finalParsedUrl.getHost();
			if(!_finalParsedUrl.getNameSpace().isEmpty()) {
				url += isSwiftUrl() ? VSTAG + _finalParsedUrl.getNameSpace() : NSTAG + _finalParsedUrl.getNameSpace();
			}
		}
		// Reparses the result and checks it as a namespace URL, so an empty namespace raises
		// CS_URL_NAMESPACE_MISSING instead of returning a bare host.
		new CloudStorageUrl(url).validateUrlAsNamespace();
		return new URL(url);
	}

	
	public URL getNamespaceUrlAsOCI() throws MalformedURLException {
		// getHostAsOCI runs before the swift check, so an empty host throws even when the call is
		// delegated to getNamespaceUrl.
		String url = CS_PREFIX + getHostAsOCI();
		if(!isSwiftUrl()) {
			return getNamespaceUrl();
		}
		if(!_finalParsedUrl.getNameSpace().isEmpty()) {
			url += NSTAG + _finalParsedUrl.getNameSpace() + BSTAG;
		}
		new CloudStorageUrl(url).validateUrlAsNamespace();
		return new URL(url);
	}
	

	public String getHostAsOCI() throws MalformedURLException {
		validateHost();
		return isSwiftUrl() ? _finalParsedUrl.getHost().replace(SWIFT, "") : _finalParsedUrl.getHost(); 
	}
	
	
	public String getHostAsSwift() throws MalformedURLException {
		validateHost();
		return isSwiftUrl() ? _finalParsedUrl.getHost() : SWIFT + _finalParsedUrl.getHost(); 
	}
	

	/**
	 * Swaps the storage part of the host for "identity", so a host "swiftobjectstorage.x" or
	 * "objectstorage.x" becomes "identity.x".
	 */
	public String getHostAsID() throws MalformedURLException {
		validateHost();
		return isSwiftUrl() ? _finalParsedUrl.getHost().replace(SWIFT + OCI, "identity") : _finalParsedUrl.getHost().replace(OCI, "identity"); 
	}
	

	public String getNameSpace() {
		return _finalParsedUrl.getNameSpace();
	}
	

	public String getBucket() {
		return _finalParsedUrl.getBucket();
	}
	

	public String getObject() {
		return _finalParsedUrl.getObject();
	}
	

	/**
	 * Builds a qualifier for qualifiedUrl: "/o/" + name for OCI and UNKNOWN parses, and the bare
	 * name for swift, whose qualifier parser places an unmarked trailing segment itself.
	 */
	public String getQualifierForFileName(String fileName) {
		return !isSwiftUrl() ? OSTAG + fileName : fileName;
	}
	

	/**
	 * Checks run from the innermost level outward, so a URL missing both object and bucket reports
	 * the missing object first.
	 */
	public void validateUrlAsObject() throws MalformedURLException {
		if(_finalParsedUrl.getUrlType() == UrlType.UNKNOWN) {
			validateUnknownUrl();
		} else {
			validateObject();
			validateBucket();
			validateNameSpace();
			validateHost();
		}
	}
	

	public void validateUrlAsBucket() throws MalformedURLException {
		if(_finalParsedUrl.getUrlType() == UrlType.UNKNOWN) {
			validateUnknownUrl();
		} else {
			validateNoObject();
			validateBucket();
			validateNameSpace();
			validateHost();
		}
	}
	

	public void validateUrlAsNameSpace() throws MalformedURLException {
		if(_finalParsedUrl.getUrlType() == UrlType.UNKNOWN) {
			validateUnknownUrl();
		} else {
			validateNoObject();
			validateNoBucket();
			validateNameSpace();
			validateHost();
		}
	}
	

	public void validateUrlAsHost() throws MalformedURLException {
		if(_finalParsedUrl.getUrlType() == UrlType.UNKNOWN) {
			validateUnknownUrl();
		} else {
			validateNoObject();
			validateNoBucket();
			validateNoNameSpace();
			validateHost();
		}
	}
	

	/**
	 * UNKNOWN URLs are checked only for having a URL at all; their path is not split into levels.
	 */
	private void validateUnknownUrl() throws MalformedURLException {
		if(_finalParsedUrl.getURL() == null) {
			throw(new MalformedURLException(HttpResources.getString("CS_URL_MISSING")));
		}
	}
	

	private void validateObject() throws MalformedURLException {
		if(_finalParsedUrl.getObject().isEmpty()) {
			throw(new MalformedURLException(HttpResources.getString("CS_URL_INCOMPLETE")));			
		}
	}
	

	private void validateBucket() throws MalformedURLException {
		if(_finalParsedUrl.getBucket().isEmpty()) {
			throw(new MalformedURLException(HttpResources.getString("CS_URL_INCOMPLETE")));			
		}
	}
	

	private void validateNameSpace() throws MalformedURLException {
		if(_finalParsedUrl.getNameSpace().isEmpty()) {
			throw(new MalformedURLException(HttpResources.getString("CS_URL_INCOMPLETE")));			
		}
	}
	

	private void validateHost() throws MalformedURLException {
		if(_finalParsedUrl.getHost().isEmpty()) {
			throw(new MalformedURLException(HttpResources.getString("CS_URL_HOST_MISSING")));			
		}
	}
	

	private void validateNoObject() throws MalformedURLException {
		if(!_finalParsedUrl.getObject().isEmpty()) {
			throw(new MalformedURLException(HttpResources.getString("CS_URL_OBJECT_ERROR")));			
		}
	}
	

	private void validateNoBucket() throws MalformedURLException {
		if(!_finalParsedUrl.getBucket().isEmpty()) {
			throw(new MalformedURLException(HttpResources.getString("CS_URL_BUCKET_ERROR")));			
		}
	}
	

	private void validateNoNameSpace() throws MalformedURLException {
		if(!_finalParsedUrl.getNameSpace().isEmpty()) {
			throw(new MalformedURLException(HttpResources.getString("CS_URL_NAMESPACE_ERROR")));			
		}
	}
	

	/**
	 * Unlike validateUrlAsNameSpace, this reads the base parse rather than the final one, so a
	 * qualifier does not affect it; only the type comes from the final parse.
	 */
	public void validateUrlAsNamespace() throws MalformedURLException {
		if(_finalParsedUrl.getUrlType() == UrlType.UNKNOWN) {
			validateUnknownUrl();
		} else {
			if(_baseParsedUrl.getHost().isEmpty()) {
				throw(new MalformedURLException(HttpResources.getString("CS_URL_HOST_MISSING")));
			}
			if(_baseParsedUrl.getNameSpace().isEmpty()) {
				throw(new MalformedURLException(HttpResources.getString("CS_URL_NAMESPACE_MISSING")));
			}
			if(!_baseParsedUrl.getBucket().isEmpty()) {
				throw(new MalformedURLException(HttpResources.getString("CS_URL_BUCKET_ON_NS")));
			}
			if(!_baseParsedUrl.getObject().isEmpty()) {
				throw(new MalformedURLException(HttpResources.getString("CS_URL_OBJECT_ON_NS")));
			}
		}
	}


	// Immutable base URL parsed object
	private final static class BaseParsedUrl implements ParsedUrl {
		
		UrlType _urlType;
		
		String _host = "";
		
		String _target = "";
		
		String _namespace = "";
		
		String _bucket = "";

		String _object = "";
		
		boolean _hasNSTAG;
		
		boolean _hasBSTAG;
		
		boolean _hasOSTAG;		
		
		private URL _url = null;
		
		/**
		 * The type is fixed here: a host starting with "swift" is SWIFT whatever its path, a path
		 * starting with "/n/" is OCI, and any other non-empty path is UNKNOWN.
		 */
		BaseParsedUrl(URL url) throws MalformedURLException {
			_url = url;
			_host = _url.getHost();
			if(_host == null || _host.isEmpty()) {
				throw(new MalformedURLException("Missing host"));
			}
			String path = _url.getPath();
			if(_host.startsWith(SWIFT)) {
				_urlType = UrlType.SWIFT;
				// "/v1/ns/bk/f" splits into ["", "v1", "ns", "bk", "f"], so the namespace, bucket
				// and object sit at indexes 2, 3 and 4; split drops trailing empty strings, so
				// "/v1/ns/" gives three parts.
				String[] parts = path.split(SLASH);
				if(parts.length > 1 && (!parts[0].isEmpty() || !parts[1].equals(VTAG))) {
					throw(new MalformedURLException(HttpResources.getString("CS_URL_V1")));
				}
				if(parts.length > 4) {
					_object = parts[4];
				}
				if(parts.length > 3) {
					_bucket = parts[3];
				}
				if(parts.length > 2) {
					_namespace = parts[2];
				}
				// Checked after the fields are filled so the message can show the parsed parts; a
				// sixth part means the object itself contained a slash.
				if(parts.length > 5) {
					throw(new MalformedURLException(HttpResources.getString("CS_URL_UNEXPECTED") + " " + _namespace + SLASH + _bucket + SLASH + _object + SLASH));
				}
			} else if (!path.isEmpty()) {
				if(!path.startsWith(NSTAG)) {
					_urlType = UrlType.UNKNOWN;
				} else {
					_urlType = UrlType.OCI;
					// Trace for "/n/ns/b/bk/o/a/b.txt": after "/n/" comes "ns/b/bk/o/a/b.txt";
					// "/b/" at index 2 gives namespace "ns", leaving "bk/o/a/b.txt", where "/o/"
					// at index 2 gives bucket "bk" and object "a/b.txt".
					path = path.substring(NSTAG.length());
					if(path.length() > 0) {
						int length = NSTAG.length();
						int idx = path.indexOf(BSTAG);
						// With no "/b/" the whole remainder is the namespace, and a length of 0
						// makes the next substring empty, so bucket and object stay empty.
						if(idx == -1) {
							idx = path.length();
							length = 0;
						} else {
							_hasBSTAG = true;
						}
						_hasNSTAG = true;
						_namespace = path.substring(0, idx);
						// length still holds NSTAG's length, which equals BSTAG's length of 3, so
						// it skips the "/b/" correctly.
						path = path.substring(idx + length);
						if(path.length() > 0) {
							idx = path.indexOf(OSTAG);
							if(idx == -1) {
								idx = path.length();
								length = 0;
							} else {
								_hasOSTAG = true;
							}
							_bucket = path.substring(0, idx);
							path = path.substring(idx + length);
							if(path.length() > 0) {
								// The object keeps every remaining slash, unlike the swift form,
								// which allows only one segment.
								_object = path.substring(0);
							}
						}
					}
				}
			}
		}

		@Override
		public String getHost() {
			return _host;
		}

		@Override
		public String getNameSpace() {
			return _namespace;
		}

		@Override
		public String getBucket() {
			return _bucket;
		}

		@Override
		public String getObject() {			
			return _object;
		}

		@Override
		public UrlType getUrlType() {
			return _urlType;
		}

		@Override
		public URL getURL() {
			return _url;
		}

		@Override
		public boolean hasNSTAG() {
			return _hasNSTAG;
		}

		@Override
		public boolean hasBSTAG() {
			return _hasBSTAG;
		}

		@Override
		public boolean hasOSTAG() {
			return _hasOSTAG;
		}
	}
	
	// Immutable qualified parsed object
	private final static class QualifiedParsedUrl implements ParsedUrl {

		String _host = "";

		String _namespace = ""; 

		String _bucket = "";

		String _object = "";

		ParsedUrl.UrlType _urlType;

		URL _url;

		boolean _hasNSTAG;

		boolean _hasBSTAG;

		boolean _hasOSTAG;

		ParsedUrl _baseParsedUrl;
			
		QualifiedParsedUrl(ParsedUrl baseParsedUrl, String qualifier) throws MalformedURLException {
			_baseParsedUrl = baseParsedUrl;
			_urlType = _baseParsedUrl.getUrlType();
			String path = qualifier;
			// An empty or null qualifier returns before validateFinal, so host, namespace, bucket,
			// object and the URL all stay empty.
			if(path == null || path.isEmpty()) {
				return;
			}
			if(_urlType == UrlType.UNKNOWN) {
				_host = _baseParsedUrl.getHost();
				// UNKNOWN qualifiers are appended to the base URL text as they are, with no
				// separator added.
				_url = new URL(_baseParsedUrl.getURL().toString() + path);
				return;
			}
			String[] parts = qualifier.split(SLASH);
			if(_urlType == UrlType.SWIFT) {
				if(parts.length > 0) {
					int i = 0;
					// Skips a leading empty part and/or a "v1" part, so "/v1/ns/bk/f",
					// "v1/ns/bk/f" and "/ns/bk/f" all start reading at the namespace.
					if(parts[0].equals(VTAG) || parts[0].isEmpty()) {
						i++;
						if(parts.length > 1 && parts[1].equals(VTAG)) {
							i++;
						}
					}
					// A namespace is taken by position only when at least three parts remain,
					// meaning namespace, bucket and object are all present.
					if(parts.length > 2 + i) {
						_namespace = parts[i++];
					}
					if(parts.length > 1 + i) {
						// With two parts remaining, the first is the namespace only if it matches
						// the base namespace, or if neither has one; otherwise it is taken as a
						// bucket, so qualifier "bk/f" over base "/v1/ns" gives bucket "bk" and
						// object "f".
						if((_baseParsedUrl.getNameSpace().isEmpty() && _namespace.isEmpty()) || _baseParsedUrl.getNameSpace().equals(parts[i])) {
							_namespace = parts[i]; // namespace consistent with base
						} else {
							_bucket = parts[i]; // assume we have a bucket
						}
						i++;
					}
					if(parts.length > i) {
						if((_baseParsedUrl.getNameSpace().isEmpty() && _namespace.isEmpty()) || _baseParsedUrl.getNameSpace().equals(parts[i])) {
							_namespace = parts[i]; // namespace consistent with base
						} else if((_baseParsedUrl.getBucket().isEmpty() && _bucket.isEmpty()) || _baseParsedUrl.getBucket().equals(parts[i])) {
							// A last part that matches the base bucket after another bucket was
							// already read is rejected.
							if(!_bucket.isEmpty()) {
								throw(new MalformedURLException(HttpResources.getString("CS_URL_NAMESPACE_CONFLICT")));
							}
							_bucket = parts[i]; // bucket consistent with base
						} else {
							_object = parts[i]; // object on host
						}
						i++;
					}
				}
			} else {
				// OCI qualifiers must be tag-led, for example "/o/f.txt", "/b/bk/o/f" or
				// "/n/ns/b/bk".
				if(!path.startsWith(NSTAG) && !path.startsWith(BSTAG) && !path.startsWith(OSTAG)) {
					throw(new MalformedURLException(HttpResources.getString("CS_URL_INVALID_QUALIFIER")));
				}
				int length = 3;
				int idx = -1;
				if(path.startsWith(NSTAG)) {
					_hasNSTAG = true;
					path = path.substring(NSTAG.length());
				}
				if(path.length() > 0) {
					idx = path.indexOf(BSTAG);
					if(idx == -1) {
						idx = path.length();
						length = 0;
					} else {
						length = BSTAG.length();
						_hasBSTAG = true;
					}
					if(_hasNSTAG) {
						_namespace = path.substring(0, idx);
						// Keeps the "/b/" in the remainder and sets idx to 0, so the bucket step
						// below strips exactly that tag.
						path = path.substring(idx);
						idx = 0;
					}
					if(_hasBSTAG) {
						// A namespace is taken here only when the qualifier did not start with
						// "/n/" and text precedes "/b/"; for "/b/bk" idx is 0 and nothing is
						// taken.
						if(_namespace.isEmpty() && idx != 0) {
							_namespace = path.substring(0, idx);
						}
						path = path.substring(idx + length);
					}
				}
				if(path.length() > 0) {
					idx = path.indexOf(OSTAG);
					if(idx == -1) {
						idx = path.length();
						length = 0;
					} else {
						length = OSTAG.length();
						_hasOSTAG = true;
					}
					// For "/b/bk/o/f" the remainder is "bk/o/f"; "/o/" at index 2 gives bucket
					// "bk" and then object "f".
					if(_hasBSTAG) {
						_bucket = path.substring(0, idx);
						if(!_hasOSTAG) {
							path = path.substring(idx);
						}
					}
					if(_hasOSTAG ) {
						if(_bucket.isEmpty() && idx != 0) {
							_bucket = path.substring(0, idx);
						}
						path = path.substring(idx + length);
					}
					if(path.length() > 0) {
						if(!_hasNSTAG && !_hasBSTAG && ! _hasOSTAG) { // if no NSTAG, BSTAG or OSTAG we need to place values...
							if(_baseParsedUrl.getNameSpace().isEmpty() && _namespace.isEmpty()) {
								_namespace = path;
							} else if(_baseParsedUrl.getBucket().isEmpty() && _bucket.isEmpty()) {
								_bucket = path;
							} else {
								_object = path;
							}
						} else {
							_object = path;
						}
					}
				}
			}
			validateFinal();
		}

		/**
		 * Levels the qualifier set must equal the base's wherever both are non-empty, so a
		 * qualifier can add missing levels but not change existing ones; empty levels are then
		 * filled from the base.
		 */
		private void validateFinal() throws MalformedURLException {
			if(!_baseParsedUrl.getHost().isEmpty() && !_host.isEmpty() && !_baseParsedUrl.getHost().equals(_host)) {
				throw(new MalformedURLException(HttpResources.getString("CS_URL_HOST_CONFLICT")));				
			}
			if(!_baseParsedUrl.getNameSpace().isEmpty() && !_namespace.isEmpty() && !_baseParsedUrl.getNameSpace().equals(_namespace)) {
				throw(new MalformedURLException(HttpResources.getString("CS_URL_NAMESPACE_CONFLICT")));				
			}
			if(!_baseParsedUrl.getBucket().isEmpty() && !_bucket.isEmpty() && !_baseParsedUrl.getBucket().equals(_bucket)) {
				throw(new MalformedURLException(HttpResources.getString("CS_URL_BUCKET_CONFLICT")));				
			}
			if(!_baseParsedUrl.getObject().isEmpty() && !_object.isEmpty() && !_baseParsedUrl.getObject().equals(_object)) {
				throw(new MalformedURLException(HttpResources.getString("CS_URL_OBJECT_CONFLICT")));				
			}
			if(_host.isEmpty() && _baseParsedUrl.getHost().isEmpty()) {
				throw(new MalformedURLException(HttpResources.getString("CS_URL_HOST_MISSING")));				
			}
			// The host always comes from the base, since the OCI and swift paths of the qualifier
			// never set one.
			_host = _baseParsedUrl.getHost();
			if(_namespace.isEmpty() && !_baseParsedUrl.getNameSpace().isEmpty()) {
				_namespace = _baseParsedUrl.getNameSpace();
			}
			if(_bucket.isEmpty() && !_baseParsedUrl.getBucket().isEmpty()) {
				_bucket = _baseParsedUrl.getBucket();
			}
			if(_object.isEmpty() && !_baseParsedUrl.getObject().isEmpty()) {
				_object = _baseParsedUrl.getObject();
			}
		}

		@Override
		public String getHost() {
			return _host;
		}

		@Override
		public String getNameSpace() {
			return _namespace;
		}

		@Override
		public String getBucket() {
			return _bucket;
		}

		@Override
		public String getObject() {			
			return _object;
		}

		@Override
		public UrlType getUrlType() {
			return _urlType;
		}

		@Override
		public URL getURL() {
			return _url;
		}

		@Override
		public boolean hasNSTAG() {
			return _hasNSTAG;
		}

		@Override
		public boolean hasBSTAG() {
			return _hasBSTAG;
		}

		@Override
		public boolean hasOSTAG() {
			return _hasOSTAG;
		}
	}

}
