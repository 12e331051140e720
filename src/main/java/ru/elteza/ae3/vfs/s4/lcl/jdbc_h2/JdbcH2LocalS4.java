package ru.elteza.ae3.vfs.s4.lcl.jdbc_h2;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.vfs.s4.common.S4StoreType;
import ru.elteza.ae3.vfs.s4.lcl.jdbc_abstract.JdbcAbstractLocalS4;

/**
 * The S4 driver over an embedded H2 database in Engine.PATH_PRIVATE/data/jdbc-h2-&lt;type&gt;/.
 */
public class JdbcH2LocalS4 extends JdbcAbstractLocalS4 {
	
	private File databaseFolder;
	
	private int lastLuid;
	
	@Override
	public String getKey() {
		
		return "jdbc-h2";
	}
	
	@Override
	protected boolean implCheckConnection(final Connection connection) throws Exception {
		
		return !connection.isClosed();
	}
	
	@Override
	protected Connection implCreateConnection() throws Exception {
		
		return DriverManager.getConnection("jdbc:h2:" + new File(this.databaseFolder, "s4").getAbsolutePath(), "sa", "");
	}
	
	/**
	 * @return schema.sql beside this class, for the tables of the store type
	 */
	@Override
	protected InputStream implSchemaScript() throws Exception {
		
		try (final InputStream script = JdbcH2LocalS4.class.getResourceAsStream("schema.sql")) {
			final String text = String.format(new String(script.readAllBytes(), StandardCharsets.UTF_8), this.instanceType);
			return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
		}
	}
	
	@Override
	protected boolean implUseBatch() {
		
		return true;
	}
	
	@Override
	protected boolean implUseTransactionsInternal() {
		
		return true;
	}
	
	/**
	 * Guids as bytes keep the order of keys: a string key's bytes are its UTF-8 form.
	 */
	@Override
	protected boolean implUseVarbinary() {
		
		return true;
	}
	
	@Override
	protected synchronized int nextSequenceLuid() {
		
		return ++this.lastLuid;
	}
	
	@Override
	public void setup(final S4StoreType type) {
		
		super.setup(type);
		this.databaseFolder = new File(new File(Engine.PATH_PRIVATE, "data"), "jdbc-h2-" + type);
	}
	
	/**
	 * Opens the database, creating it when missing, and continues the local ids after the
	 * highest stored.
	 */
	@Override
	public void start() throws Exception {
		
		this.databaseFolder.mkdirs();
		super.start();
		try (final Connection connection = this.implCreateConnection();
				final Statement st = connection.createStatement();
				final ResultSet rs = st.executeQuery("SELECT MAX(luid) FROM " + this.instanceType + "Item")) {
			rs.next();
			this.lastLuid = rs.getInt(1);
		}
	}
}
