package de.brilaro.jkvc.disklru2;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A disk LRU cache whose entries hold named fields: strings, longs, doubles and booleans are kept
 * in the entry's field file, stream fields in a file each. Every commit writes a new generation of
 * files ({@code key.gen} and {@code key.gen.n}); a generation stays on disk until its last open
 * snapshot is closed. The journal keeps the entries in access order, so the least recently used
 * entries are evicted first when the cache grows over maxSize.
 */
public final class DiskLruCacheWDY {
	private static final String JOURNAL = "journal";
	private static final String JOURNAL_TMP = "journal.tmp";
	private static final String MAGIC = "de.brilaro.jkvc.DiskLruCacheWDY";
	private static final String CLEAN = "CLEAN";
	private static final String REMOVE = "REMOVE";
	private static final String READ = "READ";

	private static final byte T_STRING = 1, T_LONG = 2, T_DOUBLE = 3, T_BOOL = 4, T_STREAM = 5;

	private final File directory;
	private final int appVersion;
	private final long maxSize;
	private long size;
	private long nextGeneration = 1;
	private int redundantOps;
	private Writer journal;
	private final LinkedHashMap<String, Generation> entries = new LinkedHashMap<>(16, 0.75f, true);
	private final Set<String> editing = new HashSet<>();

	private DiskLruCacheWDY(File directory, int appVersion, long maxSize) {
		this.directory = directory;
		this.appVersion = appVersion;
		this.maxSize = maxSize;
	}

	public static DiskLruCacheWDY open(File dir, int appVersion, long maxSize) throws IOException {
		if (maxSize <= 0) {
			throw new IllegalArgumentException("maxSize <= 0");
		}
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot create " + dir);
		}
		DiskLruCacheWDY cache = new DiskLruCacheWDY(dir, appVersion, maxSize);
		cache.readJournal();
		cache.deleteUnreferencedFiles();
		cache.rebuildJournal();
		cache.trimToSize();
		return cache;
	}

	private void readJournal() throws IOException {
		File f = new File(directory, JOURNAL);
		if (!f.exists()) {
			return;
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
		try {
			if (!(MAGIC + " " + appVersion).equals(in.readLine())) {
				return; // another format or version: start empty, the files are deleted as unreferenced
			}
			String line;
			while ((line = in.readLine()) != null) {
				String[] parts = line.split(" ");
				if (parts.length == 4 && parts[0].equals(CLEAN)) {
					Generation g = new Generation(parts[1], Long.parseLong(parts[2]), Long.parseLong(parts[3]));
					Generation old = entries.remove(g.key);
					if (old != null) {
						size -= old.size;
					}
					entries.put(g.key, g);
					size += g.size;
					nextGeneration = Math.max(nextGeneration, g.generation + 1);
				} else if (parts.length == 2 && parts[0].equals(REMOVE)) {
					Generation old = entries.remove(parts[1]);
					if (old != null) {
						size -= old.size;
					}
				} else if (parts.length == 2 && parts[0].equals(READ)) {
					entries.get(parts[1]);
				} // a truncated last line is ignored
			}
		} finally {
			in.close();
		}
		// an entry whose field file is gone cannot be read: drop it
		for (Iterator<Generation> it = entries.values().iterator(); it.hasNext();) {
			Generation g = it.next();
			if (!g.fieldFile().exists()) {
				size -= g.size;
				it.remove();
			}
		}
	}

	private void deleteUnreferencedFiles() {
		File[] files = directory.listFiles();
		if (files == null) {
			return;
		}
		Map<String, Generation> byKey = new HashMap<>(entries);
		for (File f : files) {
			String name = f.getName();
			if (name.equals(JOURNAL)) {
				continue;
			}
			String[] parts = name.split("\\.");
			Generation g = parts.length >= 2 ? byKey.get(parts[0]) : null;
			if (g == null || !parts[1].equals(Long.toString(g.generation)) || name.endsWith(".tmp")) {
				f.delete();
			}
		}
	}

	private synchronized void rebuildJournal() throws IOException {
		if (journal != null) {
			journal.close();
		}
		File tmp = new File(directory, JOURNAL_TMP);
		Writer w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8"));
		try {
			w.write(MAGIC + " " + appVersion + "\n");
			for (Generation g : entries.values()) {
				w.write(CLEAN + " " + g.key + " " + g.generation + " " + g.size + "\n");
			}
		} finally {
			w.close();
		}
		File f = new File(directory, JOURNAL);
		if (!tmp.renameTo(f)) {
			throw new IOException("cannot rename " + tmp + " to " + f);
		}
		journal = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f, true), "UTF-8"));
		redundantOps = 0;
	}

	private void journalAppend(String line, boolean flush) throws IOException {
		checkNotClosed();
		journal.write(line + "\n");
		if (flush) {
			journal.flush();
		}
		if (redundantOps >= 2000 && redundantOps >= entries.size()) {
			rebuildJournal();
		}
	}

	private void checkNotClosed() {
		if (journal == null) {
			throw new IllegalStateException("cache is closed");
		}
	}

	private static void checkKey(String key) {
		if (key == null || !key.matches("[a-z0-9_-]{1,120}")) {
			throw new IllegalArgumentException("keys must match [a-z0-9_-]{1,120}: \"" + key + "\"");
		}
	}

	/**
	 * @return an editor for the entry, or null while another edit of this key is pending
	 */
	public synchronized Editor edit(String key) throws IOException {
		checkNotClosed();
		checkKey(key);
		if (!editing.add(key)) {
			return null;
		}
		Generation old = entries.get(key);
		Editor e;
		try {
			e = new Editor(key, nextGeneration++, old);
		} catch (IOException | RuntimeException ex) {
			editing.remove(key);
			throw ex;
		}
		if (old != null) {
			old.open++; // its stream files are copied at commit
		}
		return e;
	}

	/**
	 * @return a snapshot of the entry or null if it does not exist
	 */
	public synchronized Snapshot get(String key) throws IOException {
		checkNotClosed();
		checkKey(key);
		Generation g = entries.get(key);
		if (g == null) {
			return null;
		}
		Map<String, Object> fields = g.readFields();
		g.open++;
		redundantOps++;
		journalAppend(READ + " " + key, false);
		return new Snapshot(g, fields);
	}

	/**
	 * @return false if the key is being edited or does not exist
	 */
	public synchronized boolean remove(String key) throws IOException {
		checkNotClosed();
		checkKey(key);
		if (editing.contains(key)) {
			return false;
		}
		Generation g = entries.remove(key);
		if (g == null) {
			return false;
		}
		size -= g.size;
		g.obsolete();
		redundantOps++;
		journalAppend(REMOVE + " " + key, true);
		return true;
	}

	/**
	 * Removes every entry that is not being edited.
	 */
	public synchronized void removeAll() throws IOException {
		checkNotClosed();
		for (String key : new ArrayList<>(entries.keySet())) {
			remove(key);
		}
	}

	private void trimToSize() throws IOException {
		Iterator<Generation> it = entries.values().iterator();
		while (size > maxSize && it.hasNext()) {
			Generation g = it.next();
			if (editing.contains(g.key)) {
				continue;
			}
			it.remove();
			size -= g.size;
			g.obsolete();
			redundantOps++;
			journal.write(REMOVE + " " + g.key + "\n");
		}
		journal.flush();
	}

	public synchronized void flush() throws IOException {
		checkNotClosed();
		trimToSize();
		journal.flush();
	}

	/**
	 * @return the bytes used by all entries
	 */
	public synchronized long size() {
		return size;
	}

	public long getMaxSize() {
		return maxSize;
	}

	public File getDirectory() {
		return directory;
	}

	public synchronized void close() throws IOException {
		if (journal == null) {
			return;
		}
		trimToSize();
		journal.close();
		journal = null;
	}

	private synchronized void completeEdit(Editor e, boolean success) throws IOException {
		editing.remove(e.key);
		if (e.old != null) {
			e.old.release();
		}
		if (journal == null || !success) {
			e.target.deleteFiles();
			return;
		}
		Generation old = entries.remove(e.key);
		if (old != null) {
			size -= old.size;
			old.obsolete();
			redundantOps++;
		}
		entries.put(e.key, e.target);
		size += e.target.size;
		journalAppend(CLEAN + " " + e.key + " " + e.target.generation + " " + e.target.size, true);
		trimToSize();
	}

	/**
	 * The files of one committed version of an entry.
	 */
	private final class Generation {
		final String key;
		final long generation;
		long size;
		/** open snapshots and editors that read this generation */
		int open;
		boolean obsolete;

		Generation(String key, long generation, long size) {
			this.key = key;
			this.generation = generation;
			this.size = size;
		}

		File fieldFile() {
			return new File(directory, key + "." + generation);
		}

		File streamFile(int n) {
			return new File(directory, key + "." + generation + "." + n);
		}

		/**
		 * @return field name to String, Long, Double, Boolean or, for a stream, the Integer number of its file
		 */
		Map<String, Object> readFields() throws IOException {
			Map<String, Object> fields = new LinkedHashMap<>();
			DataInputStream in = new DataInputStream(new java.io.BufferedInputStream(new FileInputStream(fieldFile())));
			try {
				int count = in.readInt();
				for (int i = 0; i < count; i++) {
					String name = in.readUTF();
					byte type = in.readByte();
					switch (type) {
						case T_STRING:
							String text = null;
							if (in.readBoolean()) {
								byte[] bytes = new byte[in.readInt()];
								in.readFully(bytes);
								text = new String(bytes, StandardCharsets.UTF_8);
							}
							fields.put(name, text);
							break;
						case T_LONG:
							fields.put(name, in.readLong());
							break;
						case T_DOUBLE:
							fields.put(name, in.readDouble());
							break;
						case T_BOOL:
							fields.put(name, in.readBoolean());
							break;
						case T_STREAM:
							fields.put(name, new StreamRef(in.readInt()));
							break;
						default:
							throw new IOException("corrupt field file " + fieldFile());
					}
				}
			} finally {
				in.close();
			}
			return fields;
		}

		void release() {
			synchronized (DiskLruCacheWDY.this) {
				open--;
				if (obsolete && open == 0) {
					deleteFiles();
				}
			}
		}

		void obsolete() {
			obsolete = true;
			if (open == 0) {
				deleteFiles();
			}
		}

		void deleteFiles() {
			// stream files are numbered from 0 without gaps
			fieldFile().delete();
			for (int n = 0; streamFile(n).delete(); n++) {
			}
		}
	}

	private static final class StreamRef {
		final int file;

		StreamRef(int file) {
			this.file = file;
		}
	}

	/**
	 * Edits one entry. Fields not set keep the values of the entry being edited; commit writes them
	 * all as a new generation, abort drops the changes.
	 */
	public final class Editor {
		private final String key;
		private final Generation old;
		private final Generation target;
		private final Map<String, Object> fields = new LinkedHashMap<>();
		private int nextStream;
		private boolean done;

		private Editor(String key, long generation, Generation old) throws IOException {
			this.key = key;
			this.old = old;
			this.target = new Generation(key, generation, 0);
			if (old != null) {
				fields.putAll(old.readFields());
			}
		}

		public void set(String field, String value) {
			fields.put(field, value == null ? new NullString() : value);
		}

		public void set(String field, long value) {
			fields.put(field, value);
		}

		public void set(String field, double value) {
			fields.put(field, value);
		}

		public void set(String field, boolean value) {
			fields.put(field, value);
		}

		/**
		 * @return a stream to write the field's bytes to; the caller closes it before commit
		 */
		public OutputStream newOutputStream(String field) throws IOException {
			int n = nextStream++;
			fields.put(field, new NewStream(n));
			return new FileOutputStream(target.streamFile(n));
		}

		public void commit() throws IOException {
			if (done) {
				throw new IllegalStateException("already completed");
			}
			done = true;
			try {
				writeFields();
			} catch (IOException | RuntimeException e) {
				completeEdit(this, false);
				throw e;
			}
			completeEdit(this, true);
		}

		public void abort() throws IOException {
			if (done) {
				return;
			}
			done = true;
			completeEdit(this, false);
		}

		private void writeFields() throws IOException {
			// stream fields kept from the old generation are copied under new numbers
			for (Map.Entry<String, Object> e : fields.entrySet()) {
				if (e.getValue() instanceof StreamRef) {
					int n = nextStream++;
					copy(old.streamFile(((StreamRef) e.getValue()).file), target.streamFile(n));
					e.setValue(new NewStream(n));
				}
			}
			DataOutputStream out = new DataOutputStream(new java.io.BufferedOutputStream(new FileOutputStream(target.fieldFile())));
			long streams = 0;
			try {
				out.writeInt(fields.size());
				for (Map.Entry<String, Object> e : fields.entrySet()) {
					out.writeUTF(e.getKey());
					Object v = e.getValue();
					if (v == null || v instanceof String || v instanceof NullString) {
						out.writeByte(T_STRING);
						out.writeBoolean(v instanceof String);
						if (v instanceof String) {
							// a length and the UTF-8 bytes, as writeUTF takes no more than 65535 bytes
							byte[] text = ((String) v).getBytes(StandardCharsets.UTF_8);
							out.writeInt(text.length);
							out.write(text);
						}
					} else if (v instanceof Long) {
						out.writeByte(T_LONG);
						out.writeLong((Long) v);
					} else if (v instanceof Double) {
						out.writeByte(T_DOUBLE);
						out.writeDouble((Double) v);
					} else if (v instanceof Boolean) {
						out.writeByte(T_BOOL);
						out.writeBoolean((Boolean) v);
					} else {
						int n = ((NewStream) v).file;
						out.writeByte(T_STREAM);
						out.writeInt(n);
						streams += target.streamFile(n).length();
					}
				}
			} finally {
				out.close();
			}
			target.size = target.fieldFile().length() + streams;
		}
	}

	private static final class NullString {
	}

	private static final class NewStream {
		final int file;

		NewStream(int file) {
			this.file = file;
		}
	}

	private static void copy(File from, File to) throws IOException {
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buf = new byte[16 * 1024];
				int r;
				while ((r = in.read(buf)) > 0) {
					out.write(buf, 0, r);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * The fields of one entry as they were when get was called. Stream fields are read from the
	 * snapshot's generation, which stays on disk until the snapshot is closed.
	 */
	public final class Snapshot {
		private final Generation generation;
		private final Map<String, Object> fields;
		private boolean closed;

		private Snapshot(Generation generation, Map<String, Object> fields) {
			this.generation = generation;
			this.fields = fields;
		}

		private Object field(String name, Class<?> type) throws IOException {
			Object v = fields.get(name);
			if (v != null && !type.isInstance(v)) {
				throw new IOException("field " + name + " of " + generation.key + " is no " + type.getSimpleName());
			}
			return v;
		}

		/**
		 * @return the value or null if the field does not exist
		 */
		public String getString(String field) throws IOException {
			return (String) field(field, String.class);
		}

		/**
		 * @return the value or 0 if the field does not exist
		 */
		public long getLong(String field) throws IOException {
			Long v = (Long) field(field, Long.class);
			return v == null ? 0L : v;
		}

		public double getDouble(String field) throws IOException {
			Double v = (Double) field(field, Double.class);
			return v == null ? 0d : v;
		}

		public boolean getBoolean(String field) throws IOException {
			Boolean v = (Boolean) field(field, Boolean.class);
			return v != null && v;
		}

		/**
		 * @return a new stream of the field's bytes, or null if there is no such stream field
		 */
		public InputStream getInputStream(String field) {
			Object v = fields.get(field);
			if (!(v instanceof StreamRef)) {
				return null;
			}
			try {
				return new FileInputStream(generation.streamFile(((StreamRef) v).file));
			} catch (FileNotFoundException e) {
				return null;
			}
		}

		/**
		 * @return the bytes the entry uses on disk
		 */
		public long getSize() {
			return generation.size;
		}

		public void close() {
			synchronized (DiskLruCacheWDY.this) {
				if (!closed) {
					closed = true;
					generation.release();
				}
			}
		}
	}
}
