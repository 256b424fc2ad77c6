package io.vela.app;

public final class R {
	public static final class string {
		public static int app_name = 2131230721;
		private string() {}
	}

	public static final class xml {
		public static int data_extraction_rules = 2131427328;
		public static int network_security_config = 2131427329;
		private xml() {}
	}

	public static final class style {
		public static int Theme_Vela = 2131296264;
		private style() {}
	}

	private R() {}
}
